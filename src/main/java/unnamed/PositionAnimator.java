/*
 * Moves a point toward a target on X and Y one step per call, with a per-step distance that grows,
 * and adds an optional shake offset on top. Callers set limits with setBounds, choose targets with
 * setTargetX and setTargetY, then call step each tick until it returns true; getX and getY read
 * the result. Targets and positions are stored minus the constructor's offsets and kept within
 * minX..maxX-width and minY..maxY-height.
 */
package unnamed;

/**
 * 位置动画控制器类，处理X和Y轴的平滑移动动画以及抖动效果
 */
public final class PositionAnimator {
  public int width;
  public int height;
  private int velocityX;
  private int velocityY;
  private int phaseX;
  private int phaseY;
  private int targetX;
  private int targetY;
  /**
   * Phase wraps at this period, so with velocity 4 and phase 1 the steps are 5, 6, 7 and so on up
   * to 33, then drop back to 4.
   */
  private int periodX = 30;
  private int periodY = 30;
  private int posX;
  private int posY;
  private int offsetX;
  private int offsetY;
  public int minX;
  public int maxX;
  public int minY;
  public int maxY;
  private boolean shaking = false;
  private int shakeTime;
  private int shakeIndex;
  public static int counter = 0;
  /**
   * Read once when shakeTable is built, so changing it later leaves the table rows unchanged.
   */
  private int amplitude = 2;
  private byte shakeX;
  private byte shakeY;
  /**
   * Each row holds the X and Y shake step for one shake type; startShake's type picks the row and
   * must be 0 to 2.
   */
  private int[][] shakeTable = {
    { 0, amplitude },
    { amplitude, 0 },
    { amplitude, -amplitude }
  };
  
  public PositionAnimator(int targetXPos, int targetYPos, int width, 
                        int height, int offsetX, int offsetY) {
    this.width = width;
    this.height = height;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    // The bounds are still all zero here, so these calls clamp against zero limits.
    setTargetX(targetXPos, 0, 0, true);
    setTargetY(targetYPos, 0, 0, true);
  }
  
  /**
   * 设置边界限制
   * @param minX X轴最小值
   * @param minY Y轴最小值
   * @param maxX X轴最大值
   * @param maxY Y轴最大值
   */
  public final void setBounds(int minX, int minY, int maxX, int maxY) {
    this.minX = minX;
    this.minY = minY;
    this.maxX = maxX;
    this.maxY = maxY;
  }
  
  /**
   * 设置X轴目标位置
   * @param x 目标X坐标
   * @param velocity 移动速度
   * @param phase 移动相位
   * @param setImmediately 是否立即设置位置
   */
  public final void setTargetX(int x, int velocity, int phase, 
                            boolean setImmediately) {
    // Example: x = 100 with offsetX = 10 stores a target of 90.
    targetX = x - offsetX;
    velocityX = Math.abs(velocity);
    phaseX = Math.abs(phase);
    if (setImmediately) {
      posX = x - offsetX;
      // An immediate jump is clamped only at the low bound here; step applies the upper bound.
      if (posX < minX)
        posX = minX;
    }
    if (targetX < minX) {
      targetX = minX;
    } else if (targetX >= maxX - width) {
      targetX = maxX - width;
    }
    // Tests the signed arguments, so 0 and 0, or values that cancel such as 3 and -3, select the
    // default speed 4 with phase 1.
    if (velocity + phase == 0) {
      velocityX = 4;
      phaseX = 1;
    }
  }
  
  /**
   * 设置Y轴目标位置
   * @param y 目标Y坐标
   * @param velocity 移动速度
   * @param phase 移动相位
   * @param setImmediately 是否立即设置位置
   */
  public final void setTargetY(int y, int velocity, int phase, 
                            boolean setImmediately) {
    targetY = y - offsetY;
    velocityY = Math.abs(velocity);
    phaseY = Math.abs(phase);
    if (setImmediately) {
      posY = y - offsetY;
      if (posY < minY)
        posY = minY;
    }
    if (targetY < minY) {
      targetY = minY;
    } else if (targetY >= maxY - height) {
      targetY = maxY - height;
    }
    if (velocity + phase == 0) {
      velocityY = 4;
      phaseY = 1;
    }
  }
  
  /**
   * 更新位置动画状态
   * @return true 如果X和Y轴移动均已完成
   */
  public final boolean step() {
    boolean xComplete = false;
    boolean yComplete = false;
    
    // X轴移动控制
    if (posX < targetX) {
      posX += velocityX + phaseX;
      phaseX = (phaseX + 1) % periodX;
      if (posX > targetX) {
        posX = targetX;
        phaseX = 0;
      }
    } else if (posX > targetX) {
      posX -= velocityX + phaseX;
      phaseX = (phaseX + 1) % periodX;
      if (posX < targetX) {
        posX = targetX;
        phaseX = 0;
        velocityX = 0;
      }
    } else {
      posX = targetX;
      phaseX = 0;
      velocityX = 0;
    }
    
    // The target was clamped into this same range, so a position clamped here can still match it
    // and finish.
    if (posX <= minX) {
      posX = minX;
    } else if (posX >= maxX - width) {
      posX = maxX - width;
    }
    
    // Reaching the target zeroes the speed, so moving again needs a new setTargetX call.
    if (posX == targetX) {
      phaseX = 0;
      velocityX = 0;
      xComplete = true;
    }
    
    // Y轴移动控制
    if (posY < targetY) {
      posY += velocityY + phaseY;
      phaseY = (phaseY + 1) % periodY;
      if (posY > targetY) {
        posY = targetY;
        phaseY = 0;
      }
    } else if (posY > targetY) {
      posY -= velocityY + phaseY;
      phaseY = (phaseY + 1) % periodY;
      if (posY < targetY) {
        posY = targetY;
        phaseY = 0;
        velocityY = 0;
      }
    } else {
      posY = targetY;
      phaseY = 0;
      velocityY = 0;
    }
    
    if (posY <= minY) {
      posY = minY;
    } else if (posY >= maxY - height) {
      posY = maxY - height;
    }
    
    if (posY == targetY) {
      phaseY = 0;
      velocityY = 0;
      yComplete = true;
    }
    
    // 抖动控制
    if (shaking) {
      // Example with type 1 and duration 4: shakeTime runs 3, 2, 1, 0, -1, and shakeX goes -2, 0,
      // -2, 0, -2 before being reset to 0.
      shakeTime--;
      shakeX += shakeTime % 2 == 0 
        ? shakeTable[shakeIndex][0] 
        : -shakeTable[shakeIndex][0];
      shakeY += shakeTime % 2 == 0 
        ? shakeTable[shakeIndex][1] 
        : -shakeTable[shakeIndex][1];
      if (shakeTime < 0) {
        shakeTime = 0;
        shaking = false;
        shakeX = shakeY = 0;
      }
    }
    
    // Shake does not affect completion.
    return xComplete && yComplete;
  }
  
  public final int getX() {
    // The stored offsetX is not added back.
    return posX + shakeX;
  }
  
  public final int getY() {
    return posY + shakeY;
  }
  
  /**
   * 开始抖动效果
   * @param duration 抖动持续时间
   * @param type 抖动类型 (0-2)
   */
  public final void startShake(int duration, int type) {
    shaking = true;
    shakeTime = duration;
    shakeIndex = type;
  }
  
  /**
   * 停止抖动效果
   */
  public final void stopShake() {
    shaking = false;
    shakeTime = 0;
    shakeX = shakeY = 0;
  }
}
