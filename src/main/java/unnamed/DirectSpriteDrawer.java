package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite drawing system using Nokia's DirectGraphics API
 */
public final class DirectSpriteDrawer extends SpriteDrawer {
  public DirectGraphics directGraphics;
  
  /**
   * Private constructor, instances are made through create()
   * @param g Base graphics context to enhance
   */
  private DirectSpriteDrawer(Graphics g) {
    super(g);
    directGraphics = DirectUtils.getDirectGraphics(g);
  }
  
  /**
   * Factory method to create DirectSpriteDrawer instance
   * @param g Graphics context
   * @return New DirectSpriteDrawer instance
   */
  public static DirectSpriteDrawer create(Graphics g) {
    return new DirectSpriteDrawer(g);
  }
  
  /**
   * Draws a region of an image
   * Provides anchor positioning and transformation support
   * @param img Image to draw
   * @param sx Source x position
   * @param sy Source y position
   * @param w Width of region
   * @param h Height of region
   * @param transform Transformation type (0-7)
   * @param x Destination x position
   * @param y Destination y position
   * @param anchor Anchor position
   */
  public final void drawRegion(Image img, int sx, int sy, int w, int h, 
                               int transform, int x, int y, int anchor) {
    // Special handling for 90° and 270° rotations that swap dimensions
    boolean swapDimensions = (transform & 4) != 0;
    
    // Calculate anchor offset
    int offset = anchorOffset(anchor, transform, w, h);
    int clipW = graphics.getClipWidth();
    int clipH = graphics.getClipHeight();
    
    // Extract offset components
    short dx = (short) ((offset >> 16) & 0xFFFF);
    short dy = (short) (offset & 0xFFFF);
    int drawX = x - dx;
    int drawY = y - dy;
    
    // Swap width/height for rotated graphics
    if (swapDimensions) {
      int tmp = w;
      w = h;
      h = tmp;
    }
    
    // Clip to the destination region
    graphics.setClip(drawX, drawY, w, h);
    
    // Apply transformation effects
    switch (transform) {
      default:
        throw new IllegalArgumentException();
      case 0: // Normal
        directGraphics.drawImage(img, drawX - sx, drawY - sy, 0, 0);
        break;
        
      case 1: // Vertical flip
        directGraphics.drawImage(img, drawX - sx, 
          drawY - (img.getHeight() - sy - h), 0, 16384);
        break;
        
      case 2: // Horizontal flip
        directGraphics.drawImage(img, drawX - (img.getWidth() - sx - w), 
          drawY - sy, 0, 8192);
        break;
        
      case 3: // Rotate 180°
        directGraphics.drawImage(img, drawX - (img.getWidth() - sx - w), 
          drawY - (img.getHeight() - sy - h), 0, 180);
        break;
        
      case 4: // Diagonal flip (transpose)
        directGraphics.drawImage(img, drawX - sy, drawY - sx, 0, 8462);
        break;
        
      case 5: // Rotate 90°
        directGraphics.drawImage(img, drawX - (img.getHeight() - sy - w), 
          drawY - sx, 0, 270);
        break;
        
      case 6: // Rotate 270° (90° CCW)
        directGraphics.drawImage(img, drawX - sy, 
          drawY - (img.getWidth() - sx - h), 0, 90);
        break;
        
      case 7: // Mirror and rotate
        directGraphics.drawImage(img, drawX - (img.getHeight() - sy - w), 
          drawY - (img.getWidth() - sx - h), 0, 8282);
        break;
    }
    
    // Reset clip to original values
    graphics.setClip(0, 0, clipW, clipH);
  }

  /**
   * Draws entire image with anchor support
   */
  public final void drawAt(Image img, int x, int y, int transform, int anchor) {
    drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
  }

  /**
   * Draws a frame from a sprite sheet
   */
  public final void drawFrame(int frame, Image img, int x, int y, 
                             int transform, int anchor, int width, int height) {
    if (frame == -1) return;
    
    // Calculate sprite sheet grid
    int columns = img.getWidth() / width;
    
    // Calculate frame position in sprite sheet
    int sx = (frame % columns) * width;
    int sy = (frame / columns) * height;
    
    // Draw the calculated frame
    drawRegion(img, sx, sy, width, height, transform, x, y, anchor);
  }
}
