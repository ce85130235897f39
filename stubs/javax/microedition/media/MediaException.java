// Stand-in for MMAPI's javax.microedition.media.MediaException (a checked exception).
package javax.microedition.media;

public class MediaException extends Exception {
}
