package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SpriteDrawer {
  public Graphics graphics;
  
  public SpriteDrawer(Graphics g) {
    graphics = g;
  }
  
  /**
   * 绘制图像的指定区域
   * @param image 要绘制的图像
   * @param sourceX 源图像的X坐标
   * @param sourceY 源图像的Y坐标
   * @param width 要绘制的宽度
   * @param height 要绘制的高度
   * @param transform 变换类型（镜像/旋转）
   * @param x 目标位置X坐标
   * @param y 目标位置Y坐标
   * @param anchor 锚点位置
   */
  public abstract void drawRegion(Image image, int sourceX, int sourceY, 
        int width, int height, int transform, int x, int y, int anchor);
  
  /**
   * 绘制完整图像
   * @param image 要绘制的图像
   * @param x 目标位置X坐标
   * @param y 目标位置Y坐标
   * @param transform 变换类型
   * @param anchor 锚点位置
   */
  public abstract void drawAt(Image image, int x, int y, int transform, int anchor);
  
  /**
   * 绘制图像的某一帧
   * @param frameIndex 帧索引
   * @param image 图像
   * @param x 目标位置X坐标
   * @param y 目标位置Y坐标
   * @param transform 变换类型
   * @param anchor 锚点位置
   * @param frameWidth 帧宽度
   * @param frameHeight 帧高度
   */
  public abstract void drawFrame(int frameIndex, Image image, int x, int y, 
        int transform, int anchor, int frameWidth, int frameHeight);
  
  /**
   * 绘制数字字符串
   * @param image 数字图集图像
   * @param numberStr 数字字符串
   * @param digitStr 数字字符序列（如"0123456789"）
   * @param x 起始X坐标
   * @param y 起始Y坐标
   * @param digitWidth 单个数字宽度
   * @param digitHeight 数字高度
   * @param anchor 锚点位置
   * @param spacing 数字间距
   * @param minLength 最小长度（不足补零）
   */
  public final void drawDigits(Image image, String numberStr, String digitStr, 
        int x, int y, int digitWidth, int digitHeight, int anchor, 
        int spacing, int minLength) {
    
    // 构建标准化字符串
    StringBuffer sb = new StringBuffer();
    sb.append(numberStr);
    // Pads with leading zeros up to minLength; longer strings are never truncated.
    while (sb.length() < minLength) {
      sb.insert(0, "0");
    }
    numberStr = sb.toString();
    
    // 计算绘制位置
    int totalWidth = numberStr.length() * (digitWidth + spacing) - spacing;
    int offset = anchorOffset(anchor, 0, totalWidth, digitHeight);
    // Unpacking assumes both offsets are non-negative and fit in 16 bits.
    int startX = x - ((offset & 0xFFFF0000) >> 16);
    int startY = y - (offset & 0x0000FFFF);
    
    // 逐个绘制数字
    for (int i = 0; i < numberStr.length(); i++) {
      char c = numberStr.charAt(i);
      // Characters missing from digitStr are skipped but still advance the position, leaving a
      // gap.
      int digitIndex = digitStr.indexOf(c);
      if (digitIndex != -1) {
        // The atlas is one row of glyphs in digitStr order at y 0. The position is already
        // anchor-adjusted, so anchor 0 is passed.
        drawRegion(image, digitIndex * digitWidth, 0, digitWidth, digitHeight, 
            0, startX, startY, 0);
      }
      startX += digitWidth + spacing;
    }
  }
  
  /**
   * 计算锚点偏移量
   * @param anchor 锚点类型
   * @param transform 变换类型
   * @param imageWidth 图像宽度
   * @param imageHeight 图像高度
   * @return 偏移量（X<<16 | Y）
   */
  public static int anchorOffset(int anchor, int transform, int imageWidth, 
                               int imageHeight) {
    int offsetX = 0;
    int offsetY = 0;
    
    // 处理图像变换（旋转90度时交换宽高）
    if ((transform & 4) != 0) {
      int temp = imageWidth;
      imageWidth = imageHeight;
      imageHeight = temp;
    }

    // BASELINE applies only to text, so it is rejected here.
    if ((anchor & Graphics.BASELINE) != 0) {
      throw new IllegalArgumentException();
    }
    
    // 计算X轴偏移
    if ((anchor & Graphics.HCENTER) != 0) {
      // HCENTER wins over RIGHT; half widths round down, so 25 gives 12.
      offsetX = imageWidth >> 1;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      offsetX = imageWidth;
    }

    // 计算Y轴偏移
    if ((anchor & Graphics.VCENTER) != 0) {
      offsetY = imageHeight >> 1;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      offsetY = imageHeight;
    }

    // Offsets 14 and 5 pack to 0x000E0005.
    return offsetX << 16 | offsetY;
  }
}
