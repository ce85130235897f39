// Stand-in for the phone itself (its application manager, screen and keypad): creates the MIDlet class named on
// the command line, calls its ad() (startApp), shows the current canvas in a 360x640 window and turns keys and
// pointer presses into the canvas's calls. Run headless (java.awt.headless=true) it opens no window: tests use
// start, press/release, tap, frame and current.
import com.a.a.e.c;
import com.a.a.e.j;
import com.a.a.e.k;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;
import javax.microedition.midlet.MIDlet;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class Launcher {
    private static MIDlet midlet;

    public static void main(String[] args) throws Exception {
        start(args[0]);
        if (!GraphicsEnvironment.isHeadless()) {
            MIDlet.onDestroyed = () -> System.exit(0);
            SwingUtilities.invokeLater(Launcher::show);
        }
    }

    /** Creates the MIDlet and starts it. */
    public static MIDlet start(String midletClass) throws Exception {
        midlet = (MIDlet) Class.forName(midletClass).getDeclaredConstructor().newInstance();
        midlet.ad();
        return midlet;
    }

    /** The displayable shown now. */
    public static k current() {
        return j.a(midlet).getCurrent();
    }

    /** The 360x640 screen, after painting what is pending. */
    public static BufferedImage frame() {
        return j.a(midlet).screen();
    }

    public static void press(int keyCode) {
        c canvas = canvas();
        if (canvas != null) {
            canvas.r(keyCode);
        }
    }

    public static void release(int keyCode) {
        c canvas = canvas();
        if (canvas != null) {
            canvas.s(keyCode);
        }
    }

    /** A pointer press and release at (x, y). */
    public static void tap(int x, int y) {
        c canvas = canvas();
        if (canvas != null) {
            canvas.c(x, y);
            canvas.d(x, y);
        }
    }

    private static c canvas() {
        k shown = current();
        return shown instanceof c ? (c) shown : null;
    }

    /** Phone key code for an AWT key, 0 for none: arrows -1..-4 (up, down, left, right), Enter -5, F1 -6, F2/Esc -7, digits '0'-'9'. */
    static int keyCode(int awtKey) {
        switch (awtKey) {
            case KeyEvent.VK_UP: return -1;
            case KeyEvent.VK_DOWN: return -2;
            case KeyEvent.VK_LEFT: return -3;
            case KeyEvent.VK_RIGHT: return -4;
            case KeyEvent.VK_ENTER: return -5;
            case KeyEvent.VK_F1: return -6;
            case KeyEvent.VK_F2: case KeyEvent.VK_ESCAPE: return -7;
            default: return awtKey >= KeyEvent.VK_0 && awtKey <= KeyEvent.VK_9 ? awtKey : 0;
        }
    }

    private static void show() {
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                synchronized (j.a(midlet)) {
                    g.drawImage(frame(), 0, 0, null);
                }
            }
        };
        panel.setPreferredSize(new Dimension(360, 640));
        panel.setFocusable(true);
        Set<Integer> held = new HashSet<>();
        panel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int key = keyCode(e.getKeyCode());
                if (key != 0 && held.add(key)) {
                    press(key);
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                int key = keyCode(e.getKeyCode());
                if (key != 0 && held.remove(key)) {
                    release(key);
                }
            }
        });
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                c canvas = canvas();
                if (canvas != null) {
                    canvas.c(e.getX(), e.getY());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                c canvas = canvas();
                if (canvas != null) {
                    canvas.d(e.getX(), e.getY());
                }
            }
        });
        JFrame window = new JFrame(midlet.getClass().getName());
        window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                midlet.b(true);
                System.exit(0);
            }
        });
        window.add(panel);
        window.pack();
        window.setResizable(false);
        window.setVisible(true);
        panel.requestFocusInWindow();
        // The screen is shown again about 30 times a second; a repaint the game asked for is painted then.
        new Timer(33, e -> panel.repaint()).start();
    }
}
