/*
 * Holds the purchase item table and applies the outcome of a payment: dispatch takes a scene
 * number and a paid flag, changes the player through Actor.player, then switches MainGameCanvas
 * state, usually back to previousState.
 */
package unnamed;

/**
 * 购买项目表，以及SMS支付后的处理
 */
public final class PurchaseMenu {
  /**
   * Each row holds six strings; the third is the text shown to the player, the others are numeric
   * codes stored as strings.
   */
  public static String[][] items = { 
    {"2", "1", "这个时候还不能存储！","01","01", "1"}, 
    {"4", "1", "米莉娅被劫走，幕后黑手是谁？发短信可正版验证，开通后续剧情。", "01", "03", "3"}, 
    {"2", "1", "勇者专属神器星之键，激活后力量爆发，勇者能力全面提升！", "03", "04", "4"}, 
    {"2", "1", "这是最超值的选择，购买药品大礼包即可补满勇者生命值和能量值。","17", "08", "4"},
    { "2", "1", "现在还不能倒下，发送一条短信原地复活，勇者立即满状态复苏！", "02", "06", "4"},
  };
  
  /**
   * 根据不同购买项目执行相应的购买后操作
   * @param scene 购买项目索引
   * @param paid 是否已完成付款
   */
  public static void dispatch(byte scene, boolean paid) {
    // A scene outside 1 to 4 matches no case, so nothing changes.
    switch (scene) {
      case 1:
        if (paid) {
          System.out.println("bbb");
          MainGameCanvas.getGame().setState(MainGameCanvas.getGame().previousState, 2, null);
        } else {
          System.out.println("aaa");
          MainGameCanvas.getGame().setState(4, 6, null);
        }
        break;
        
      case 2:
        // The boost is applied whether or not paid is true.
        Actor.player.applyBoost(Actor.player.boostLevel);
        MainGameCanvas.getGame().setState(MainGameCanvas.getGame().previousState, 2, null);
        break;
        
      case 3:
        if (paid) {
          Actor.player.restoreHp();
          Actor.player.restoreMp();
          MainGameCanvas.getGame().setState(MainGameCanvas.getGame().previousState, 2, null);
        } else {
          MainGameCanvas.getGame().setState(MainGameCanvas.getGame().previousState, 2, null);
        }
        break;
        
      case 4:
        if (paid) {
          Actor.player.restoreHp();
          Actor.player.restoreMp();
          Actor.player.revive();
          MainGameCanvas.getGame().setState(MainGameCanvas.getGame().previousState, 2, null);
        } else {
          // An unpaid revive goes to state 4 with 6 and then resets the player instead of
          // restoring them.
          MainGameCanvas.getGame().setState(4, 6, null);
          Actor.player.reset();
        }
        break;
    }
  }
}
