/*
 * Draws a scrolling tile map through an offscreen buffer that wraps around in both directions.
 * loadMap reads the map size and two per-cell byte arrays, then calls createBuffer and
 * computeBounds so the buffer and scroll limits match the new map. paintView repaints the whole
 * view when dirty is set; otherwise it repaints only the tile columns and rows that came into view
 * since its last call. It then copies the buffer to the screen in up to four pieces where the
 * buffer wraps. Maps smaller than the 360-pixel view are centred with a fixed negative scroll and
 * black bars.
 */
import com.app.platform.ui.Painter;
import com.app.platform.ui.Image;

import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;

public final class MapView
{
	private static int scrollY;
	private static int scrollX;
	public static String currentMapId = "";
	public static String nextMapId = "";
	public static int mapIndex = 0;
	public static boolean dirty;
	private static int maxScrollY;
	private static int maxScrollX;
	private static int minScrollY;
	
	private static byte tilesPerRow;
	private static byte overlayTilesPerRow;
	private static int lastLeftTile;
	private static int lastTileY;
	private static int lastRightTile;
	private static int lastTileYEnd;
	public static Image tileImage;
	private static int offsetY;
	private static int viewportHeightPx;
	
	private static int viewportWidthPx;
	private static byte[] tileIndexData;
	private static Painter bufferGraphics;
	private static Image bufferImage;
	private static Image mapImage;
	private static byte[] tileData;
	private static byte tileWidth;
	private static byte tileHeight;
	private static byte tileSize;
	private static int mapCols;
	private static byte[] highlightCodes = {1, 2, 3, 5, 6, 8, 33};
	
	private static int wrapY;
	
	private static int mapRows;
	private static int minScrollX; 
	private static int offsetX;

	private static int wrapX;
	
	
	
  public static void loadMap()
  {
    try
	{	
      // When the two ids differ, the base tiles come from currentMapId's image and the overlay
      // tiles from nextMapId's; otherwise one image serves both layers.
      if(!nextMapId.equals(currentMapId))
	  { mapImage = ResourceLoader.loadImage("/m/" + currentMapId);
	    tileImage = ResourceLoader.loadImage("/m/" + nextMapId);
	  } 
	  else
      { mapImage = tileImage = ResourceLoader.loadImage("/m/" + currentMapId);
      }
      String fname = "/m/" + mapIndex + ".hy";
	  DataInputStream dis = new DataInputStream(MIDPHelper.b(fname.getClass(), fname));
	  mapCols = dis.readByte();
	  mapRows = dis.readByte();
	  tileWidth = 24;
	  tileHeight = 24;
	  tileSize = 24;
	  // Sheet columns follow from the image width, so a 96-pixel-wide sheet gives 4 tiles per row.
	  tilesPerRow = (byte)(mapImage.getWidth() / tileSize);
	  overlayTilesPerRow = (byte)(tileImage.getWidth() / tileSize);
	  // After the column and row counts, the stream holds two bytes per cell (base, then overlay),
	  // followed by one index byte per cell, both row by row.
	  tileData = new byte[(mapCols * mapRows) * 2];
	  tileIndexData = new byte[mapCols * mapRows];
	  dis.readFully(tileData);
      dis.readFully(tileIndexData);
      dis.close();
    } catch (Exception  oops) { }

	createBuffer();
	computeBounds();
  }

  public static void setScrollYClamped(int value)
  {
    scrollY = value;
	scrollY = clampY(scrollY);
  }

  
  
  public static void setScrollXClamped(int value, boolean clamp)
  {
    scrollX = value;
	if(clamp) scrollX = clampX(scrollX);
  }

  
  
  public static void setScroll(int sx, int sy)
  {
    scrollX = sx;
	scrollY = sy;
	clampScroll(); 
  }

  
  
  /**
   * Keeps the actor between 60 and 300 pixels from the view's left edge and between 100 and
   * Layout.mapWidth from its top, scrolling only by the distance it has moved out of that band.
   */
  public static void followActor(Sprite actor)
  {
    if(actor.posX - getScrollX() < 60)
	  setScrollXClamped(actor.posX - 60, true);
	else if(actor.posX - getScrollX() > 300)
	  setScrollXClamped(actor.posX - 300, true);
	if(actor.posY - getScrollY() < 100)
      setScrollYClamped(actor.posY - 100);
    else if(actor.posY - getScrollY() > Layout.mapWidth)
	  setScrollYClamped(actor.posY - Layout.mapWidth);
  }

  
  
  /**
   * With bufferImage null, the next createBuffer allocates a new buffer.
   */
  public static void releaseBuffers()
  {
    bufferGraphics = null;
	bufferImage = null;
	dirty = false;
  }

  
  
  /**
   * Example: 20 columns give maxScrollX 480 - 360 - 1 = 119. With 10 columns the map is only 240
   * wide, so scroll is fixed at -((360 - 240) >> 1) = -60, which centres it. Subtraction binds
   * before the shift here. wrapX then turns on the side bars.
   */
  private static void computeBounds()
  {
    minScrollX = 0;
    minScrollY = 0;
    maxScrollX = mapCols * tileSize - 360 - 1;
    maxScrollY = mapRows * tileSize - Layout.mapHeight - 1;
   	if(mapCols * tileSize <= 360)
	{ 
      offsetX = mapCols * 24;
      maxScrollX = minScrollX = scrollX = -(360 - offsetX >> 1);
  	  wrapX = 1;
	} else
	{	
	  offsetX = 360;
	  wrapX = 0;
    }
    if(mapRows * tileSize <= Layout.mapHeight)
	{ offsetY = mapRows * 24;
      maxScrollY = minScrollY = scrollY = -(Layout.mapHeight - offsetY >> 1);
  	  wrapY = 1;
	}
	else
	{ offsetY = Layout.mapHeight;
  	  wrapY = 0;
	}
  }

  
  
  private static void clampScroll()
  {
    scrollX = MathUtil.boundedMax(scrollX, minScrollX, maxScrollX);
    scrollY = MathUtil.boundedMax(scrollY, minScrollY, maxScrollY);
  }

  
  
  public static int getScrollX()
  { return scrollX;
  }

  
  
  public static int getScrollY()
  { return scrollY;
  }

  
  
  /**
   * Returns -2 outside the map, and also when tileIndexData is null, because the exception is
   * caught.
   */
  public static byte tileAt(int col, int row)
  {
    byte reply = -2;
	try
	{ if(col >= 0 && col <= mapCols-1 && 
	      row >= 0 && row <= mapRows-1)
	  { reply = tileIndexData[mapCols * row + col];
	  }
	} catch (Exception oops) { }
	return reply;
  }

  
  
  public static void unloadMap()
  {
    mapImage = null;
	tileImage = null;
	tileData = null;
	tileIndexData = null;
  }

  
  
  /**
   * Paints an inclusive tile rectangle into the wrapping buffer. A negative left or top is clipped
   * to 0 while the far edge is pushed out by the same amount, so the span keeps its length.
   */
  private static void paintTiles(int left, int top, int right, int bottom)
  {
    if(right < 0) right = 0;
    if(left < 0) right -= left;
	if(bottom < 0) bottom = 0;
	if(top < 0) bottom -= top;
	if(left < 0) left = 0;
	if(top < 0) top = 0;
    // Example with 20 columns, left 2 and right 9: a row covers 8 cells or 16 bytes, and rowSkip
    // is (20 - 1 - 9 + 2) * 2 = 24 bytes, or 12 cells, which reaches column 2 of the next row.
    int offset = (mapCols * top + left) * 2;
	int rowSkip = (mapCols - 1 - right + left) * 2;
	// Buffer positions are map positions taken modulo the buffer size, so each tile always lands
	// in the same cell of the ring.
	int y = tileSize*top % viewportHeightPx;
	int x0 = tileSize*left % viewportWidthPx;
    for(int ty = top; ty <= bottom; ty++)
	{ int x = x0;
      for(int tx = left; tx <= right; tx++)
      { if(offset < tileData.length)
		{ // each cell holds a base and an overlay tile byte: low 6 bits index, top 2 bits flip flags, 0x3F empty
		  int t0 = 0x0FF & tileData[offset++];
          if(offset < tileData.length)
		  { int t1 = 0x0FF & tileData[offset++];
            if(t0 != 0x3F)
			{ 
			  int flags = GameHud.flagsToIndex((t0 & 128) != 0, (t0 & 64) != 0);
			  t0 &= 0x3F;
              int ox = t0 % tilesPerRow;
			  int oxc = tileWidth*ox;
			  int oy = t0 / tilesPerRow;
			  int oyc = tileWidth*oy;
			  GameHud.drawImageRegion(bufferGraphics, mapImage, 
                oxc, 
				oyc, 
				tileWidth, 
				tileHeight, flags, x, y);
		    } else
		    { bufferGraphics.i(0, 0, viewportWidthPx, viewportHeightPx);
		      bufferGraphics.h(x, y, tileWidth, tileHeight);
		    }
            if(t1 != 0x3F)
			{ 
			  int flags = GameHud.flagsToIndex((t1 & 128) != 0, (t1 & 64) != 0);
			  t1 &= 0x3F;
			  int ox = t1 % overlayTilesPerRow;
			  int ox1 = tileWidth*ox;
			  int oy = t1 / overlayTilesPerRow;
			  int oy1 = tileWidth*oy;
			  GameHud.drawImageRegion(bufferGraphics, tileImage, 
                ox1, 
				oy1, 
				tileWidth, 
				tileHeight, flags, x, y);
			}
		    x += tileWidth;
		    if(x >= viewportWidthPx) 
		      x -= viewportWidthPx;
		  }
		}
	  }
	  offset += rowSkip;
	  y += tileHeight;
      if(y >= viewportHeightPx) 
        y -= viewportHeightPx;
	}
  }

  
  
  /**
   * An existing buffer is only refilled with the scene's background colour and marked dirty, so
   * that paintView repaints every tile. A new buffer is the view size plus one tile, rounded up to
   * whole tiles: 360 + 24 = 384 wide, and a 300-pixel map height gives 324 + 12 = 336.
   */
  private static void createBuffer()
  {
    if(bufferImage != null)
	{ 
	  // Scenes listed in highlightCodes get a light blue background; all others get black.
	  if(isHighlighted(GameScreen.sceneId)) 
	    bufferGraphics.setColor(0x0078B0F9);
      else  
        bufferGraphics.setColor(0x00000000);
      bufferGraphics.h(0, 0, viewportWidthPx, viewportHeightPx);
	  dirty = true;
	  return;
	}
	int u = 360 + tileWidth;
	viewportWidthPx = u + (360 % tileWidth == 0 ? 0 : tileWidth - (360 % tileWidth));
	u = Layout.mapHeight + tileHeight;
	viewportHeightPx = u + (Layout.mapHeight % tileHeight == 0 ? 0 : tileHeight - (Layout.mapHeight % tileHeight));
    bufferImage = Image.t(viewportWidthPx, viewportHeightPx);
    bufferGraphics = bufferImage.df();
	if(isHighlighted(GameScreen.sceneId)) 
	  bufferGraphics.setColor(0x0078B0F9);
    else  
       bufferGraphics.setColor(0x00000000);
	bufferGraphics.h(0, 0, viewportWidthPx, viewportHeightPx);
	dirty = true;
  }

  

  private static boolean isHighlighted(int code)
  {
    boolean check = false;
    for(int ii = 0; ii < highlightCodes.length; ii++)
	{ if(code == highlightCodes[ii])
	  { check = true;
		break;
	  }
	}
	return check;
  }
  
  public static int clampX(int x)
  {return MathUtil.boundedMax(x, minScrollX, maxScrollX);}

  
  
  public static int clampY(int y)
  {return MathUtil.boundedMax(y, minScrollY, maxScrollY);}

  
  
  /**
   * ox and oy are pixel offsets into the map; the visible tiles run from ox / 24 to (offsetX + ox)
   * / 24, inclusive.
   */
  public static void paintView(Painter g, int ox, int oy)
  {
    int lt = ox / tileSize, rt = (offsetX+ox) / tileSize;
    int ty = oy / tileSize, by = (offsetY+oy) / tileSize;
    if(dirty)
	{ dirty = false;
      paintTiles(lt, ty, rt, by);
	  lastLeftTile = lt; 
	  lastTileY = ty; 
	  lastRightTile = rt; 
	  lastTileYEnd = by;
	}
    else
	{ if(lastLeftTile != lt || lastRightTile != rt) 
      { int l, r;
        if(lastLeftTile >= lt && lastRightTile >= rt) 
	    { l = lt; 
		  r = lastLeftTile-1;
	    }
		else
	    { l = lastRightTile+1; 
		  r = rt;
	    }
	    paintTiles(l, ty, r, by);
	    lastLeftTile = lt; 
	    lastRightTile = rt;
	  }
      if(lastTileY != ty || lastTileYEnd != by)
      { int t, b;
	    if(lastTileY >= ty && lastTileYEnd >= by)
	    { t = ty; 
		  b = lastTileY-1;
	    }
		else
		{ t = lastTileYEnd+1; 
		  b = by;
	    }
	    paintTiles(lt, t, rt, b);
	    lastTileY = ty;
        lastTileYEnd = by;
	  }
	}
	// ox1 and oy1 mark where the view ends in the buffer. When one is not past its start, the view
	// crosses the buffer edge on that axis and is copied in two parts there.
	int ox1 = (offsetX+ox) % viewportWidthPx;
	int oy1 = (offsetY+oy) % viewportHeightPx;
	ox %= viewportWidthPx;
	oy %= viewportHeightPx;
	if(ox1 > ox)
    { if(oy1 > oy)
	  { GameHud.drawImageRegion(g, bufferImage, ox, oy, 360, Layout.mapHeight, 0, 0, 0);
	  } else
	  { GameHud.drawImageRegion(g, bufferImage, ox, oy, 360, Layout.mapHeight-oy1, 0, 0, 0);
        GameHud.drawImageRegion(g, bufferImage, ox, 0, 360, oy1, 0, 0, 0 + (Layout.mapHeight-oy1));
	  }
	} else
	{ if(oy1 > oy)
	  { GameHud.drawImageRegion(g, bufferImage, ox, oy, 360-ox1, Layout.mapHeight, 0, 0, 0);
	    GameHud.drawImageRegion(g, bufferImage, 0, oy, ox1, Layout.mapHeight, 0, 360-ox1, 0);
	  } else
	  { GameHud.drawImageRegion(g, bufferImage, ox, oy, 360-ox1, Layout.mapHeight-oy1, 0, 0, 0);
	    GameHud.drawImageRegion(g, bufferImage, ox, 0, 360-ox1, oy1, 0, 0, 0 + (Layout.mapHeight-oy1));
	    GameHud.drawImageRegion(g, bufferImage, 0, oy, ox1, Layout.mapHeight-oy1, 0, 360-ox1, 0);
		GameHud.drawImageRegion(g, bufferImage, 0, 0, ox1, oy1, 0, 360-ox1, 0 + (Layout.mapHeight-oy1));
      }
	}

	// With a scroll of -60, these bars cover 0 to 60 and 300 to 360, hiding the buffer outside a
	// map narrower than the view.
	if(wrapX == 1)
	{ GameHud.fillRectColor(g, 0, 0, -scrollX, Layout.mapHeight, 0x00000000);
	  GameHud.fillRectColor(g, 360 + scrollX, 0, -scrollX, Layout.mapHeight, 0x00000000);
	}
	if(wrapY == 1)
	{ GameHud.fillRectColor(g, 0, 0, 360, -scrollY, 0x00000000);
	  GameHud.fillRectColor(g, 0, Layout.mapHeight+scrollY, 360, -scrollY, 0x00000000);
	}
  }
}
