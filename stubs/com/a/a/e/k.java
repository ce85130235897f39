// Stand-in for the phone runtime's Displayable (MIDP javax.microedition.lcdui.Displayable): what Display j shows.
package com.a.a.e;

public abstract class k {
}
