/*
 * Stores this instance and the object from j.a(this); ad starts one GameScreen on a new thread
 * only while gameThread is null, and b clears gameThread so a later ad starts another.
 */
import com.a.a.e.j;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{ public static Midlet instance;
  public static GameScreen gameThread;
  public static j appHost;
  
  public Midlet()
  { instance = this;
	appHost = j.a(this);
  }
  
  @Override
  public void ad() throws IOException
  { if (gameThread == null)
    { gameThread = new GameScreen();
	  appHost.b(gameThread);
	  new Thread(gameThread).start();
    }
  }
  
  @Override
  public void ae()
  { eG();
  }
  
  @Override
  public void b(boolean unconditional)
  { appHost.b(null);
	eF();
    gameThread = null;
  }
}
