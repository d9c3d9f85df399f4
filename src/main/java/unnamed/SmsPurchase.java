package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * SMS purchase system handling payment verification and tracking
 */
public final class SmsPurchase {
  private short[] unlockCounts;  // Completed unlocks per item
  private byte[] sentCounts;     // Messages sent per item
  public byte messagesPerUnit;   // Messages needed per unlock
  private byte price;            // Total price in yuan
  private byte unitFee;          // Fee per message
  private byte selected;         // Current selected item
  public boolean paid;           // Free-use flag
  public boolean dirty;          // Unlock completed flag
  private static String[] descLines;    // Description text lines
  private static String[] promptLines;  // Prompt text lines
  
  public SmsPurchase() {
    unlockCounts = new short[PurchaseMenu.items.length];
    sentCounts = new byte[PurchaseMenu.items.length];
    loadRecords();
  }
  
  /**
   * Selects a purchase item and prepares UI
   * @param index Item selection index
   * @param free Whether this is a free selection
   */
  public final void select(int index, boolean free) {
    selected = (byte) index;
    paid = free;
    price = (byte) Integer.parseInt(PurchaseMenu.items[index][0]);
    unitFee = 2;
    messagesPerUnit = (byte) (price / unitFee);
    descLines = TextUtil.wrapText(PurchaseMenu.items[index][2], 
        MainGameCanvas.textFont, 174, '^');
    buildPrompt();
    MainGameCanvas.getGame().setState(-111, 4, null);
  }
  
  /**
   * Gets current sent message count for selected item
   */
  public final int getSentCount() {
    return sentCounts[selected];
  }
  
  /**
   * Checks if unlock threshold is reached for an item
   * @param index Item index
   * @param threshold Required unlock count
   */
  public final boolean isThresholdReached(int index, int threshold) {
    return unlockCounts[index] >= threshold;
  }
  
  /**
   * Sends SMS message to payment service
   * @return Success status
   */
  public final boolean sendSms() {
    if (paid) {
      dirty = true;
      return true;
    }
    
    boolean success = false;
    MessageConnection connection = null;
    
    try {
      String[] smsParts = getSmsParts();
      String recipient = smsParts[1];
      String content = smsParts[0];
      
      // Create and send SMS
      connection = (MessageConnection) Connector.open("sms://" + recipient);
      TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
      message.setAddress("sms://" + recipient);
      message.setPayloadText(content);
      connection.send(message);
      success = true;
      
      // Track successful sends
      if (sentCounts[selected] < messagesPerUnit) {
        sentCounts[selected]++;
        if (sentCounts[selected] == messagesPerUnit) {
          sentCounts[selected] = 0;
          unlockCounts[selected]++;
          dirty = true;
        }
      }
      saveRecords();
    } catch (Exception e) {
      success = false;
    } finally {
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (Exception e) {}
    }
    return success;
  }
  
  /**
   * Builds display prompt text based on purchase state
   */
  public final void buildPrompt() {
    String promptText = null;
    if (paid) {
      if (dirty) {
        promptText = "记录已保存";
      } else {
        promptText = "正版验证前本功能可以免费使用，是否使用？";
      }
    } else if (dirty) {
      promptText = "记录已保存";
    } else {
      if (sentCounts[selected] == 0) {
        promptText = "只需信息费" + price + "元，仅发送" + messagesPerUnit 
            + "条短信，" + unitFee + "元/条（不含通信费），继续点播开始享受服务，返回则不扣费。请记得存储游戏。";
      } else {
        promptText = "您已发送" + sentCounts[selected] + "条，短信还需发送" 
            + (messagesPerUnit - sentCounts[selected]) + "条短信，" + unitFee 
            + "元/条(不含通信费)是否发送?";
      }
    }
    promptLines = TextUtil.wrapText(promptText, 
        MainGameCanvas.textFont, 174, '^');
  }
  
  public static String[] getDescLines() {
    return descLines;
  }
  
  public static String[] getPromptLines() {
    return promptLines;
  }
  
  public static int getTextCount() {
    return descLines.length + promptLines.length;
  }
  
  /**
   * Handles purchase result and triggers dispatch action
   * @param success Purchase success status
   */
  public final void handleResult(boolean success) {
    PurchaseMenu.dispatch(selected, success);
  }
  
  /**
   * Gets SMS message parts (content and number)
   */
  private static String[] getSmsParts() {
    String[] parts = null;
    parts = new String[]{"BB", "10086"};
    return parts;
  }
  
  /**
   * Loads the per-item counters from the record store
   */
  private void loadRecords() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("qzjsms", true);
      if (store.getNumRecords() == 0) {
        store.addRecord(new byte[1], 0, 1);
      } else {
        byte[] data = store.getRecord(1);
        ByteArrayInputStream bis = new ByteArrayInputStream(data, 0, data.length);
        DataInputStream dis = new DataInputStream(bis);
        
        for (int i = 0; i < PurchaseMenu.items.length; i++) {
          unlockCounts[i] = dis.readShort();
          sentCounts[i] = dis.readByte();
        }
        
        dis.close();
        bis.close();
      }
      store.closeRecordStore();
    } catch (Exception e) {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception e2) {}
      }
    }
  }
  
  /**
   * Writes the per-item counters to the record store
   */
  private void saveRecords() {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("qzjsms", true);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bos);
      
      for (int i = 0; i < PurchaseMenu.items.length; i++) {
        dos.writeShort(unlockCounts[i]);
        dos.writeByte(sentCounts[i]);
      }
      
      byte[] data = bos.toByteArray();
      dos.close();
      bos.close();
      store.setRecord(1, data, 0, data.length);
      store.closeRecordStore();
    } catch (Exception e) {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception e2) {}
      }
    }
  }
}
