/*
 * Runs a pay-by-SMS purchase screen. configure stores the product, loads how many messages this
 * product has already counted, and picks the destination number and message text from the device's
 * SMS centre setting. It then starts a thread whose run() loop applies the pending command through
 * handleCommand, calls updateSending while sending, and paces frames. Key and pointer callbacks
 * only set command. Paint reads the same static fields to draw the current state. The sent count
 * lives both in a record store and in recordCounts, and the caller is told the outcome through
 * onPayResult with 0, 1 or 2.
 */
package com;

import com.a.a.c.d;
import com.a.a.e.c;
import com.a.a.e.j;
import com.a.a.e.k;
import com.a.a.e.l;
import com.a.a.e.o;
import com.a.a.l.f;
import com.a.a.q.h;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class PayCanvas extends c implements Runnable{
        private MIDlet midlet = null;
	private SmsPay payCallback;

	/**
	 * Target frame time in milliseconds; run() sleeps whatever part of it the frame did not use.
	 */
	private long frameDelay = 50L;
	private String areaCode="";
	private String prefix="";
	private String suffix="";
	private String smsc="";
	private String dbName="";
	/**
	 * Record index for the current product, set by configure to id+1; static, so every instance
	 * shares it.
	 */
	private static int recordId;
	/**
	 * Keyed by recordId; sendOk and deleteRecord update it together with the store so configure
	 * reads the store only on a product's first showing.
	 */
	private Hashtable recordCounts = new Hashtable();  //防止同一次操作记录多次读取
	
	/**
	 * Screen state shared by paint and handleCommand: 0 prompt, 1 sending, 2 error, 3 result, 5
	 * already bought, 6 second confirmation, 7 missing ids.
	 */
	private int state = 0;
	private static int screenWidth;
	private int buttonHeightValue = 20;
        public boolean closeRequested = false;
	
	
	/**
	 * Pending input: 1 and 6 scroll up and down, 1000 accepts, 1001 refuses, 100 means nothing
	 * pending.
	 */
	private int command;
	/**
	 * After a command is taken, animFrame counts 1..maxAnimFrames and handleCommand ignores input
	 * while it is below the maximum; once it reaches 5 it is not reset, so a command left set is
	 * applied on every later frame.
	 */
	public byte maxAnimFrames = 5;
	public byte animFrame = 0;
	/**
	 * Vertical lifts used by drawVerticalText; each character reads animTable[animIndex - i], so
	 * neighbouring characters sit at different heights. animIndex stays in 5..19, so strings of up
	 * to six characters never index below 0.
	 */
	private int[] animTable = { 
			0, 0, 0, 0, 0,
			1, 2, 3, 4, 5, 
			5, 4, 3, 2, 1, 
	0, 0, 0, 0, 0 };
	private int animIndex = 5;

	/**
	 * True after the first message of a two-stage purchase; updateSending then counts animation
	 * rounds instead of sending.
	 */
	private static boolean waitingReply = false;	
	/**
	 * Set by chooseChannel for the fixed-price channel; the first successful send clears it and
	 * switches smsAddress.
	 */
	private static boolean firstStage = false;
	/**
	 * Selects the longer texts in buildResultText and buildErrorText; set when the wait rounds
	 * after the first stage run out.
	 */
	private static boolean payFailed = false;
	/**
	 * Messages already counted for this product; loaded by configure and raised by sendOk.
	 */
	private static int sentCount = 0;
	public static int unitPrice =2; //每条短信费用
	public static int totalPrice =4;//总费用
	/**
	 * Number of full animation rounds updateSending waits while waitingReply; set to 2 after a
	 * first-stage send.
	 */
	public static int repeatLimit = 0;
	private int waitRounds;
	private static boolean alreadyBought = false;
	private static String productName="";
	private static String productDesc="";
	/**
	 * Messages required, totalPrice/unitPrice; with totalPrice 4 and unitPrice 2 it is 2.
	 */
	private static int neededCount=1;
	private static int textColor = 0x91CBB9;
	private static int bgColor = 0x0;
	private static l font = l.i(0, 0, 8);
	/**
	 * Width of one wide character; drawVerticalText uses it to centre a row.
	 */
	private static int charWidth = font.c('爱');
	private static int fontHeight = font.getHeight();
	private static int margin = 30;
	private static boolean confirmMode = false;
	private static boolean useStandardNumber = false;
	public static String smsAddress;
	public static String smsText;
	public static String providerName;
	public static String serviceName;
	public static String hotline;
	private static boolean skipSend = false;
	private boolean touchMode=false;
			
	private static boolean finished = false;
	/**
	 * When both differ from -1, paint shifts the drawing origin by them.
	 */
	private static int offsetX2 = -1;
	private static int offsetY2 = -1;
	private static int screenHeight;
	private static int yesAreaIndex = -1;
	private static int backAreaIndex = -1;
	private static int okAreaIndex = -1;
	private static int exitAreaIndex = -1;
	private static String displayText;
	/**
	 * Passed to wrapText as endChar, so each occurrence in a text forces a line break.
	 */
	private static char separator;
	private static String smscOverride;
	private static String extraOne;
	private static String extraTwo;
	
	private static int sendResult = 0;
	/**
	 * Rows of touch rectangles; entries 1..4 of a row are the x, y, width and height given to
	 * inRect, and the four *AreaIndex fields pick rows. While it is null, fixed screen regions are
	 * used.
	 */
	private static short[][] hitAreas;
	
	/**
	 * Screen size is stored in static fields so the static layout helpers can read it.
	 */
	public PayCanvas(MIDlet midlet,SmsPay payCallback,String areaCode,String prefix,String suffix,String dbName,int sW,int sH,boolean skipSend,boolean touchMode) {
		this.midlet = midlet;
		this.payCallback = payCallback;
		this.areaCode=areaCode;
		this.prefix=prefix;
		this.suffix=suffix;
		this.dbName=dbName;
		this.screenWidth=sW;
		this.screenHeight=sH;
		this.skipSend=skipSend;
		this.touchMode=touchMode;
		m(true);
	}

	/**
	 * Worked example: totalPrice 4, unitPrice 2, sentCount 0 gives sendCount 2, consume 4 and
	 * current 1, so the text asks for message 1 of 2. With a single message the "send message N"
	 * sentence is left out; in the first stage one paragraph names the address and the total
	 * instead.
	 */
	private static String buildPromptText() {
		int sendCount = totalPrice/unitPrice;
		int current = sentCount+1;
		int consume = sendCount*unitPrice;
		displayText = "";
		displayText = displayText + buildProductInfo();
		if (firstStage) {
			displayText = displayText + separator+"尊敬的用户，点击下一步即同意向,"+smsAddress+"发送短信以确认购买,【"+productName+"】,费用为【"+totalPrice+"】元,客服【"+hotline+"】";
		}else{
			if (sendCount>1) {
				displayText = displayText +"共需"+consume+"元，"+unitPrice+"元/条(不含通信费)，需发送"+sendCount+"条扣费短信。请点击点播第"+current+"条。"+separator;
			}else{
				displayText = displayText +"共需"+consume+"元，"+unitPrice+"元/条(不含通信费)，需发送"+sendCount+"条扣费短信。 "+separator;
			}
			displayText = displayText +"您将选择使用由"+providerName+"提供的"+serviceName+"，信息费"+unitPrice+"元/条(不含通信费)，继续点播开始享受服务，返回则不扣费。客服电话："+hotline;
		}
		return displayText;
	}

	public static String buildResultText() {
		displayText = "";
		if (payFailed) {
			displayText = displayText +"感谢您使用通讯帐户支付服务,购买【"+productName+"】,费用【"+totalPrice+"】元."+"客服010-55500000-100";
		}else {
			displayText = displayText +"操作成功,请注意存档";
		}
		return displayText;
	}

	public static String buildErrorText() {
		displayText = "";
		if (payFailed) {
			displayText = displayText +"用户您好!此手机号暂时无法完成通讯帐户支付,请稍后再试或使用其他支付方式购买,感谢您的支持,详情请咨询4000000001";
		}else {
			displayText = displayText +"操作失败";
		}
		return displayText;
	}

	private static synchronized boolean sendSms(String message) {
		if (skipSend) {	
			sendResult = 1;
			return sendResult == 1;
		}
		String connectString = "sms://"+smsAddress;
		com.a.a.q.c smsCon = null;
		h msg = null;
		try {
			smsCon = (com.a.a.q.c)d.I(connectString);
			msg = (h)smsCon.ax("text");
			System.out.println("address = "+connectString);
			msg.setAddress(connectString);
			System.out.println("content = "+message);
			msg.aF(message);
			smsCon.a(msg);
			sendResult = 1;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (smsCon!=null) {
				try{
					smsCon.close();
				}catch(Exception e){
				}
			}			
		}
		return sendResult == 1;
	}	
	
	/**
	 * Each call resets the shared displayText; the text begins and ends with separator, so the
	 * first wrapped line is empty.
	 */
	public static String buildProductInfo() {
		displayText = "";
		displayText = displayText + separator;
		displayText = displayText + productName;
		displayText = displayText + separator;
		displayText = displayText + productDesc;
		displayText = displayText + separator;
		return displayText;
	}
	/**
	 * If the text fits, it is drawn as one line centred inside width plus margin, and the given x
	 * and y are ignored. Otherwise the split lines are drawn; with fewer than 5 lines y centres a
	 * five-line block, e.g. height 320 and fontHeight 16 gives (320-80-40)>>1 = 100. When
	 * scrollable, visibleLines rows are drawn from scrollOffset.
	 */
	public static int wrapText(o g, String str, int x, int y, int anchor, int color, int width, char endChar, l f) {

		int lineCount = 0;
		String[] wrapped = {};

		if (f.S(str) > width) {
			wrapped = wrapText(str, f, width, endChar);
		} else {
			g.setColor(color);
			x = (width - f.S(str)) >> 1;
			y = (screenHeight- fontHeight - 40) >> 1;
			g.a(str, x + margin, y, anchor);
			return 1;
		}		

		if (wrapped.length > 0) {
			lineCount = wrapped.length;
			if(lineCount < 5){
				y = (screenHeight- fontHeight * 5 - 40) >> 1;;
			}
			g.setColor(color);			
			for (int i = 0; i < (scrollable ? visibleLines : lineCount); i++) {                                                                          
				x = ((scrollable ? (width - f.S(wrapped[scrollOffset+i])) : (width - f.S(wrapped[i]))) >> 1);			
				g.a(wrapped[scrollOffset+i], x + margin, (i * f.getHeight()) + y, anchor);
			}
			
		}
		return lineCount;
	}
	/**
	 * visibleRows is the number of scroll positions the caller passes. Example: height 320 with 5
	 * positions gives barBottom 256/5*5 = 255, a track of 208, and a thumb 41 pixels tall placed
	 * at 41*currentTopRow+42.
	 */
	private static void drawScrollBar(o g, int currentTopRow, int visibleRows, int color) {
		int barX = screenWidth - 16;
		int barBottom = (screenHeight - 64) / visibleRows * visibleRows;
		g.setColor(color);
		g.f(barX, 20, barX - 10, 35, barX + 10, 35);
		g.f(barX + 10, barBottom, barX - 10, barBottom, barX, barBottom + 15);
		g.g(barX - 4, 40, 9, barBottom + 3 - 50);
		g.h(barX - 2, (barBottom + 3 - 50) / visibleRows * currentTopRow + 42, 6, (barBottom + 3 - 50) / visibleRows);
	}
	/**
	 * Inclusive on every edge: a point at exactly rx+rw or ry+rh still counts.
	 */
	private static boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
		return	x - rx >= 0 && x - rx <= rw && y - ry >= 0 && y - ry <= rh;
	}

	/**
	 * The short cast makes characters from 0x8000 upward negative, so they also count as
	 * single-byte.
	 */
	public static boolean isSingleByte(char ch) {
		return (short)ch < 255;
	}

	/**
	 * endChar is appended so the last line is flushed. When the text from lineStart through i is
	 * wider than screenWidth, the line is cut just before i and the next starts at i; at endChar
	 * the line ends before it and endChar is dropped. Example with '|': "a||b" yields "a", "" and
	 * "b". Any exception stops splitting and keeps the lines found so far.
	 */
	static public String[] wrapText(String sourceText, l font, int screenWidth, char endChar) {
		Vector oLines = new Vector();
		try {
			sourceText = sourceText + endChar;
			int lineStart = 0;
			int checkIndex = 0; //检测起始点
			for (int i = 0; i < sourceText.length(); i++) {
				char ch = sourceText.charAt(i);

				boolean replaceChar = ch == endChar;
				if (((ch == 32 || ch == 44) && isSingleByte(ch)) || ch == endChar || !isSingleByte(ch))
				checkIndex = i;

				boolean widthExceeds = font.S(sourceText.substring(lineStart, i+1)) > screenWidth;
				if (widthExceeds || replaceChar) {
					if (widthExceeds)
					checkIndex = i;
					oLines.addElement(sourceText.substring(lineStart, checkIndex));
					if (replaceChar)
					lineStart = checkIndex + 1;
					else
					lineStart = checkIndex;
				}
			}

		} catch (Exception e) {
		}
		String[] lines = new String[oLines.size()];
		oLines.copyInto(lines);
		// These statics feed both the drawing wrapText and handleCommand's scroll limits;
		// scrollable is only set here, and paint clears it each frame.
		visibleLines = (screenHeight - 30) / fontHeight;
		lineCount = oLines.size();
		if (lineCount > visibleLines) {
			scrollable = true;
		}
		return lines;
	}
	private static boolean scrollable;
	private static int visibleLines;
	private static int scrollOffset;
	private static int lineCount;
	/**
	 * Setting animFrame to 0 lets the next input be taken immediately instead of waiting out the
	 * counter.
	 */
	private void clearCommand() {
		this.command = 100;
                this.animFrame = 0;
	}

	private void handleCommand() {
		if (this.command == 100) {
			return;
		}                
		if (this.animFrame > 0 && this.animFrame < this.maxAnimFrames) {
			this.animFrame = (byte)(this.animFrame + 1);
			return;
		}
		// Scrolling keeps scrollOffset within 0..lineCount-visibleLines; accept or refuse jumps
		// back to the top.
		if (scrollable) {
			if (this.command == 1) {
                             scrollOffset = scrollOffset > 0 ? (scrollOffset - 1) : 0;
			}else if (this.command == 6) {         
                             scrollOffset = scrollOffset < (lineCount - visibleLines) ? (scrollOffset + 1):(lineCount - visibleLines);
                        } else if (this.command == 1000||this.command == 1001) {
                             scrollOffset = 0;
			}
		}
		// States 1 and 7 have no case, so accept and refuse do nothing there.
		switch (state) {
			case 0:
				payFailed = false;
				if (command == 1000) { //确认发送
					state = 1;
                                } else if (command == 1001) { //拒绝发送
					payCallback.onPayResult(0);//拒绝付费 
					showScreen(payCallback);
					// Ends the run() loop after this frame.
					finished=true;
                                }
				break;
			case 2:
				if (command == 1000) { 
					sendResult = 0;
					state = 1;
                                } else if (command == 1001) {
					payCallback.onPayResult(0);
					showScreen(payCallback);
					finished=true;
                                }
                                break;
			// Example with neededCount 2: after the first success sentCount is 1, so accept
			// returns to state 0 for the second message; after the second it leaves the screen.
			case 3:
				if (command == 1000) {
					if (sentCount>=neededCount) {
						showScreen(payCallback);
						finished=true;
					}else {
						state = 0;
					}
                                } else if (command == 1001) {                                        
					showScreen(payCallback);
					finished=true;
                                }
				break;
			case 5: 
				if (command == 1001) {   
					payCallback.onPayResult(0);
					showScreen(payCallback);
					finished=true;
				}
				break;
			case 6:
				if (command == 1000) {                                        
					state = 1;
                                } else if (command == 1001) {  
					payCallback.onPayResult(0);
					showScreen(payCallback);
					finished=true;
                                }
                                break;
		}

		// Accept and refuse are consumed so one press acts once; any other command starts the
		// animFrame counter.
		if (this.command == 1000||this.command == 1001) {
			clearCommand();
		}        
		if (this.command != 100 && this.animFrame == 0) {
			this.animFrame = 1;
		}
                // After s() has been called every command is dropped on each frame.
                if (closeRequested) {
                    this.command = 100;
                    this.animFrame = 0;
                }
	}
	/**
	 * A single zero byte is written to record recordId only when fu() is at least recordId, but
	 * the cache is set to 0 in both cases, so the next configure starts from 0.
	 */
	private void deleteRecord() {
		f recordStore = null;
		try {
			recordStore = f.c(dbName, true);
			if (recordStore.fu()>=recordId) {
				recordStore.a(recordId, new byte[1], 0, 1);
			} else {
				System.out.println("deleteConsumeData db error");
			}
			recordCounts.put(new Integer(recordId), new Integer(0));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (recordStore!=null) {
					recordStore.ft();	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static String buildConfirmText() {
		displayText = "";
		displayText = displayText + separator;
		displayText = displayText +"再次点击下一步即同意向"+smsAddress+"发送短信以完成支付【"+productName+"】,【"+totalPrice+"】元 "+"客服4000000001";
		return displayText;
	}
	/**
	 * The system property is used unless forceStandard is set and a non-empty override exists.
	 * This runs before configure computes neededCount because chooseChannel sets unitPrice.
	 */
	public final void readSmsc() {
		if (!useStandardNumber || smscOverride==null || smscOverride.equals("")) {
			smsc = System.getProperty("wireless.messaging.sms.smsc");
		} else {
			smsc = smscOverride;
		}
		chooseChannel();
	}
	

	public final void showScreen(k screen) {
		j.a(midlet).b(screen);
	}
	@Override
	public void a(o g) {
		if (offsetX2 != -1 && offsetY2 != -1) {
			g.translate(offsetX2, offsetY2);
		}		
		g.a(font);
		
                g.setColor(bgColor);
		g.h(0, 0, screenWidth, screenHeight);                
		if (scrollable) {
			scrollable = false;
			drawScrollBar(g, scrollOffset, lineCount - visibleLines + 1, 0x91CBB9);
		}
		switch (state) {
                        case 0:
                                wrapText(g, buildPromptText(), margin, 0, 0, textColor, screenWidth-margin*2, separator, font);
                                if (confirmMode) {
                                    g.a("是", 1, screenHeight - 1, 36);
                                    g.a("否", screenWidth - 1, screenHeight - 1, 40);
				}else {
                                    g.a("点播", 1, screenHeight - 1, 36);
                                    g.a("返回", screenWidth - 1, screenHeight - 1, 40);
                                }
                                break;
                        case 1:
				drawVerticalText(g, "发送中", (screenHeight >> 1) - 50);
				drawVerticalText(g, "请勿退出游戏",  (screenHeight >> 1) - 20);
                            	drawVerticalText(g, "正常进行",  (screenHeight >> 1) + 40);
                            	drawVerticalText(g, "否则将无法",  (screenHeight >> 1) + 10);			
				break;
			case 2:
				wrapText(g, buildErrorText(), margin, 0, 0, textColor, screenWidth-margin*2, separator, font);
				if (confirmMode) {
					g.a("继续", 1, screenHeight - 1, 36);
				}else {
					g.a("重试", 1, screenHeight - 1, 36);
				}								
				g.a("退出", screenWidth - 1, screenHeight - 1, 40);
				break;
			case 3:
				wrapText(g, buildResultText(), margin, 0, 0, textColor, screenWidth-margin*2, separator, font);
				g.a("继续", 1, screenHeight - 1, 36);
				g.a("退出", screenWidth - 1, screenHeight - 1, 40);
				break;	
			case 5:  //检查发现 自己已经购买
					g.setColor(textColor);
					g.a("己购买", screenWidth >> 1, ((screenHeight-buttonHeightValue-4)>>1), 33);
					g.a("返回", screenWidth - 1, screenHeight - 1, 40);
				break;
			case 6:
					wrapText(g, buildConfirmText(), margin, 0, 0, textColor, screenWidth-margin*2, separator, font);
					g.a("是", 1, screenHeight - 1, 36);
					g.a("否", screenWidth - 1, screenHeight - 1, 40);
				break;
			case 7:
					g.setColor(textColor);
					g.a("警告:道具ID或者机型ID为空", screenWidth >> 1, ((screenHeight-buttonHeightValue-4)>>1), 33);
				break;
		}
		
	}

	/**
	 * Draws the characters in one row, 20 pixels apart, centred as if the string were two
	 * characters longer. Example: animIndex 7 lifts characters 0..2 by animTable[7], [6], [5] = 3,
	 * 2, 1.
	 */
	public final void drawVerticalText(o g, String str, int y) {
		int sx = (screenWidth - charWidth * (str.length() + 2)) >> 1;
		g.setColor(textColor);
		for (int i = 0; i < str.length(); i++) {
			g.a(str.substring(i, i + 1), sx + i * 20, y - animTable[animIndex - i], 0);
		}
	}
	/**
	 * recordId becomes id+1, e.g. id 0 uses record 1. Missing extra strings lead to state 7
	 * without reading the channel or the store. Otherwise the count comes from the cache or
	 * readRecord, and an already-bought product with enough messages shows state 5. A new thread
	 * is started each call; run() is synchronized, so a second thread on the same instance waits
	 * until the first loop ends.
	 */
	public final void configure(boolean alreadyBought, int id, String productName, String productDesc, int price, int fg, int bg, char separator,String one,String two,boolean forceStandard, String smscMap) {
		this.alreadyBought = alreadyBought;
		this.productName = productName;
		this.productDesc = productDesc;
		this.totalPrice = price;
		this.textColor = fg;
		this.bgColor = bg;
		this.separator = separator;
		this.recordId = id+1;
		this.useStandardNumber = forceStandard;
		this.smscOverride = smscMap;
		this.extraOne=one;
		this.extraTwo=two;
		if (extraOne==null || extraTwo==null || "".equals(extraOne) || "".equals(extraTwo)) {
			finished=false;
			state = 7;
		}else {
			readSmsc();
			if (recordCounts.containsKey(new Integer(recordId))) {
				sentCount = ((Integer)recordCounts.get(new Integer(recordId))).intValue();
			} else {
				sentCount = readRecord(recordId);
				recordCounts.put(new Integer(recordId), new Integer(sentCount));
			}
			neededCount = totalPrice/unitPrice;
			state = 0;
			finished = false;			
			if (this.alreadyBought) { 
				if (sentCount >= neededCount) {
					state = 5;
				}
			}
		}
		                
		clearCommand();
                
		new Thread(this).start();
	}	
	/**
	 * animIndex cycles 5..19, 15 calls per round. While waitingReply, each wrap counts a round,
	 * and with repeatLimit 2 about 30 frames (roughly 1.5 s at 50 ms) pass before state 6 asks the
	 * user to confirm again. Otherwise smsText is sent: failure goes to state 2, a first-stage
	 * success stays in state 1 and switches smsAddress, and any later success records the message
	 * and reports 1 when all are sent or 2 otherwise.
	 */
	public final void updateSending() {
		if (waitingReply) { 
			animIndex += 1;
			if (animIndex > animTable.length - 1) {
				animIndex = 5;
				waitRounds++;
			}
			if (waitRounds >= repeatLimit) { 
				state = 6;
				waitingReply = false;
				payFailed = true;
				waitRounds=0;
			}
		}else{
			animIndex += 1;
			if (animIndex > animTable.length - 1) {
				animIndex = 5;
			}
			sendResult = 0;
			if (sendSms(smsText)) {	//发送成功				
                            if (sendResult == 1) {
                                if (firstStage) {//弹出确认对话框，重置短信参数
                                    state = 1;
                                    waitingReply = true; 
                                    repeatLimit = 2;
                                    firstStage = false;
                                    if (useStandardNumber) {
                                        smsAddress = "10086";
                                    }else {
                                        smsAddress = "1065800810125775";
                                    }
				}else {
                                    sendOk();
                                    System.out.println("成功通知游戏");
                                    // The record is only reset for a purchase not marked
                                    // alreadyBought, so a bought item keeps its full count.
                                    if (sentCount >= neededCount) {
                                        if (!alreadyBought) {
                                            deleteRecord();
                                        }
                                        payCallback.onPayResult(1);
                                    }else {
                                        payCallback.onPayResult(2);
                                    }                                                
                                    state = 3;
                                }
                            } else {
                                state = 2;
                            }
			}else {
				state = 2;
			}
		}
	}
	/**
	 * The null check after equals still catches null, since "".equals(null) is false. Without an
	 * SMS centre, or with one not listed, the price picks the text: totalPrice 6 gives "060#" plus
	 * prefix, suffix, areaCode, extraOne and extraTwo, and any price other than 2, 4, 6 or 8
	 * leaves smsAddress and smsText unchanged. That channel sets unitPrice to totalPrice, so one
	 * message is needed. useStandardNumber always replaces the address with the same fixed number.
	 */
	public final void chooseChannel() {
		if ("".equals(smsc) || smsc == null) {
			if (totalPrice==4) {
				if (this.useStandardNumber) {
					smsAddress = "10086";
				}else {
					smsAddress = "1065800810115775";
				}
				smsText = "040#" + prefix + " " + suffix+ " " + areaCode+ " " + extraOne+ " " + extraTwo;
                        }else if (totalPrice==2) {
				if (this.useStandardNumber) {
					smsAddress = "10086";
				}else {
					smsAddress = "1065800810115775";
				}
                        	smsText = "020#" + prefix + " " + suffix+ " " + areaCode+ " " + extraOne+ " " + extraTwo;
                        }else if (totalPrice==6) {
                        	if (this.useStandardNumber) {
					smsAddress = "10086";
				}else {
					smsAddress = "1065800810115775";
				}
                        	smsText = "060#" + prefix + " " + suffix+ " " + areaCode+ " " + extraOne+ " " + extraTwo;
                        	System.out.println("6元");
			}else if (totalPrice==8) {
				if (this.useStandardNumber) {
						smsAddress = "10086";
				}else {
					smsAddress = "1065800810115775";
				}                        	
                        	System.out.println("8元");
                        	smsText = "080#" + prefix + " " + suffix + " " + areaCode+ " " + extraOne+ " " + extraTwo;
                        }
			providerName = "";
			serviceName = "";
			hotline = "010-55500000-100";
			unitPrice = totalPrice;
			this.firstStage = true;
			confirmMode = true;
		} else {
			// Listed centres use their own text, names and unitPrice; with unitPrice 1 and
			// totalPrice 4, configure needs 4 messages.
			if (smsc.indexOf("1380055") >= 0
					|| smsc.indexOf("1380056") >= 0
					|| smsc.indexOf("1380037") >= 0
					|| smsc.indexOf("1380039") >= 0
					|| smsc.indexOf("1380045") >= 0
					|| smsc.indexOf("1380047") >= 0
					|| smsc.indexOf("1380048") >= 0
					|| smsc.indexOf("1380097") >= 0
					|| smsc.indexOf("1380099") >= 0
					|| smsc.indexOf("1380090") >= 0
					|| smsc.indexOf("1380059") >= 0
					|| smsc.indexOf("1380027") >= 0
					|| smsc.indexOf("1380071") >= 0
					|| smsc.indexOf("1380072") >= 0
			) {//这些短信中心号码使用单独的通道发送
				if (this.useStandardNumber) {
					smsAddress = "10086";
				}else {
					smsAddress = "10660122035";
				}				
				smsText = "8888 " + prefix + " " + areaCode;
				providerName = "示例丙公司";
				serviceName = "游戏风云榜业务";
				hotline = "4000000002";
				unitPrice=1;
			}else if (smsc.indexOf("13010") >= 0) {
				if (this.useStandardNumber) {
					smsAddress = "10086";
				}else {
					smsAddress = "10669286";
				}								
				smsText = "ABNA";
				providerName = "示例甲(10669286)公司";
				serviceName = "业务";
				hotline = "010-55500001";
				unitPrice=2;
			}else if (smsc.indexOf("1380010") >= 0
					|| smsc.indexOf("1380031") >= 0
					|| smsc.indexOf("1380033") >= 0
					|| smsc.indexOf("1380021") >= 0
			) {
				if (this.useStandardNumber) {
					smsAddress = "10086";
				}else {
					smsAddress = "106677661";
				}								
				smsText = "M08 " + prefix + " " + suffix + " " + areaCode;
				providerName = "示例乙公司";
				serviceName = "开心乐园 业务";
				hotline = "010-55500002";
				unitPrice=2;				
			}else {
				if (totalPrice==4) {
					if (this.useStandardNumber) {
						smsAddress = "10086";
					}else {
						smsAddress = "1065800810115775";
					}
					smsText = "040#" + prefix + " " + suffix+ " " + areaCode+ " " + extraOne+ " " + extraTwo;
				}else if (totalPrice==2) {
					if (this.useStandardNumber) {
						smsAddress = "10086";
					}else {
						smsAddress = "1065800810115775";
					}
					smsText = "020#" + prefix + " " + suffix+ " " + areaCode+ " " + extraOne+ " " + extraTwo;
				}else if (totalPrice==6) {
                        		if (this.useStandardNumber) {
						smsAddress = "10086";
					}else {
						smsAddress = "1065800810115775";
					}
					smsText = "060#" + prefix + " " + suffix + " " + areaCode+ " " + extraOne+ " " + extraTwo;
					System.out.println("6元");
				}else if (totalPrice==8) {
					if (this.useStandardNumber) {
						smsAddress = "10086";
					}else {
						smsAddress = "1065800810115775";
					}                        	
					System.out.println("8元");
                        		smsText = "080#" + prefix + " " + suffix + " " + areaCode+ " " + extraOne+ " " + extraTwo;
				}
				providerName = "";
				serviceName = "";
				hotline = "010-55500000-100";
				unitPrice=totalPrice;
				this.firstStage = true;
				confirmMode = true;
			}
		}
	}
	

	@Override
	public void c(int x, int y) {
		if (touchMode) {
			 s(0);
		}else {
                if (hitAreas == null) {
                        int cornerSize;
				if (screenHeight > screenWidth) {
                                 cornerSize = screenHeight / 8;
                                 } else {
                                 cornerSize = screenWidth / 4;
				}
				if (x > 210 && x < 235) {
                                         if (y > 250 && y < 270) { 
                                             command = 6;
					}else if (y > 13 && y < 33) { 
                                             command = 1;
                                         }
				}
				if (y >= (screenHeight - cornerSize)) {
                                        if (x <= cornerSize) { 
                                             command = 1000;
					} else if (x > (screenWidth - cornerSize)) {
                                             command = 1001;
					}
				}
			}else if (yesAreaIndex > -1 && inRect(x, y, hitAreas[yesAreaIndex][1], hitAreas[yesAreaIndex][2], hitAreas[yesAreaIndex][3], hitAreas[yesAreaIndex][4])) {
                            command = 6;
			}else if (backAreaIndex > -1 && inRect(x, y, hitAreas[backAreaIndex][1], hitAreas[backAreaIndex][2], hitAreas[backAreaIndex][3], hitAreas[backAreaIndex][4])) {
                            command = 1;
			}else if (okAreaIndex > -1 && inRect(x, y, hitAreas[okAreaIndex][1], hitAreas[okAreaIndex][2], hitAreas[okAreaIndex][3], hitAreas[okAreaIndex][4])) {
                            command = 1000;
			}else if (exitAreaIndex > -1 && inRect(x, y, hitAreas[exitAreaIndex][1], hitAreas[exitAreaIndex][2], hitAreas[exitAreaIndex][3], hitAreas[exitAreaIndex][4])) {
                            command = 1001;
			}
		}
	}
	
	@Override
	public void d(int x, int y) {
		if (touchMode) {
			if (hitAreas == null) {
                        int cornerSize;
				if (screenHeight > screenWidth) {
                                 cornerSize = screenHeight / 8;
                                 } else {
                                 cornerSize = screenWidth / 4;
				}
				if (x > 210 && x < 235) {
                                         if (y > 250 && y < 270) { 
                                             command = 6;
					}else if (y > 13 && y < 33) { 
                                             command = 1;
                                         }
				}
				if (y >= (screenHeight - cornerSize)) {
                                        if (x <= cornerSize) { 
                                             command = 1000;
					} else if (x > (screenWidth - cornerSize)) {
                                             command = 1001;
					}
				}
			}else if (yesAreaIndex > -1 && inRect(x, y, hitAreas[yesAreaIndex][1], hitAreas[yesAreaIndex][2], hitAreas[yesAreaIndex][3], hitAreas[yesAreaIndex][4])) {
                            command = 6;
			}else if (backAreaIndex > -1 && inRect(x, y, hitAreas[backAreaIndex][1], hitAreas[backAreaIndex][2], hitAreas[backAreaIndex][3], hitAreas[backAreaIndex][4])) {
                            command = 1;
			}else if (okAreaIndex > -1 && inRect(x, y, hitAreas[okAreaIndex][1], hitAreas[okAreaIndex][2], hitAreas[okAreaIndex][3], hitAreas[okAreaIndex][4])) {
                            command = 1000;
			}else if (exitAreaIndex > -1 && inRect(x, y, hitAreas[exitAreaIndex][1], hitAreas[exitAreaIndex][2], hitAreas[exitAreaIndex][3], hitAreas[exitAreaIndex][4])) {
                            command = 1001;
			}
		}else {
			s(0);
		}
	}
       
        /**
         * sentCount is raised before writing, so the stored and cached values already include this
         * message; the store holds it as one byte.
         */
        public final void sendOk(){
            sentCount = sentCount + 1;
            f recordStore = null;
            try
            {
                recordStore = f.c(dbName, true);
                System.out.println(recordStore.fu());
                System.out.println(recordId);
                if (recordStore.fu() >= recordId)
                {
                    recordStore.a(recordId, new byte[]{(byte)sentCount}, 0, 1);
                } else
                {
                    System.out.println("sendOK db error");
                }
                recordCounts.put(new Integer(recordId), new Integer(sentCount));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (recordStore != null)
                        recordStore.ft();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * When fu() is below recordId, one-byte zeroed buffers are added until fw() exceeds
         * recordId, and the zero buffer gives a count of 0. A failed read also returns 0.
         */
        public final byte readRecord(int recordId) {
		System.out.println("dbRecord" + recordId);
		f recordStore = null;
		byte[] buffer = null;
		try {
			recordStore = f.c(dbName, true);
			if (recordStore.fu()>=recordId) {
				buffer = recordStore.bk(recordId);
			}else{	//无数据则增加到MAX+1条
				buffer = new byte[1];
				while (recordStore.fw() <= recordId) {
					recordStore.f(buffer, 0, buffer.length);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally { 
			try {
				if (recordStore!=null) {
					recordStore.ft();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return buffer == null ? 0 : buffer[0];
	}
       
    @Override
    public void r(int keyCode) {
        try
        {
            command = (byte)R(keyCode);
        }
        catch(Exception e)
        {
            this.command = keyCode;
        }
        switch (command)
        {
        case 1:
        case 2:
        case 5:
        case 6:
            break;

        default:
            command = (byte)Math.abs(keyCode);
            switch (command)
            {
            case 50: // '2'
                command = 1;
                break;

            case 56: // '8'
                command = 6;
                break;

            case 6:
            case 21:
                command = 1000;
                break;

            case 7:
            case 22:
                command = 1001;
                break;
            }
            break;
        }
    }

	@Override
	public synchronized void run() {
		try {
	        while (!finished) {
			long start = System.currentTimeMillis();
			handleCommand();
			if (state == 1) {
				updateSending();
			}
			cd();
                        ce();
			long delta = System.currentTimeMillis() - start;
			if (delta < frameDelay) {
				Thread.sleep(frameDelay - delta);
			}
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

         @Override
         public void s(int kcode) {
            closeRequested = true;
        }
}
