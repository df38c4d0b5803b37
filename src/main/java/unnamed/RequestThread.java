package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Each instance performs exactly one request, because every constructor ends by calling start. The
 * static fields are shared by all instances and are only touched inside run while lock is held.
 */
public final class RequestThread extends Thread {
	/**
	 * Counts attempts already made. The loop in run stops once it reaches 4, and the value also
	 * picks the pause before the next try.
	 */
	private int attempts = 0;
	private final String url;
	/**
	 * Not final because run puts the id field in front and may append property fields before
	 * sending.
	 */
	private String payload;
	/**
	 * Picks the script in the route constructor and the reply handler in run: 0 and 1 go to
	 * parseResponse and other values go to handleResponse. 100 is sent only when a session id
	 * exists, and its reply is not parsed.
	 */
	private final int requestType;
	/**
	 * Null only for the URL-only constructor, and that makes run do a plain read instead of a
	 * POST.
	 */
	private final GameCanvas context;
	/**
	 * Counts SecurityExceptions across all instances. On the second one run also calls destroyApp.
	 */
	private static int securityErrors;
	/**
	 * Taken from every usable reply and sent as the id field with each later request.
	 */
	private static String sessionId;
	/**
	 * Set once any request gets a 200 reply. After a final failure it picks between the
	 * phone-setup message and the connection-lost message.
	 */
	private static boolean responseSeen;
	/**
	 * Serializes run across instances, so each request reads the session id that the previous
	 * reply stored.
	 */
	private static final Object lock = new Object();
	
	/**
	 * Fire-and-forget request: run opens the URL read-only, drains the body, and ignores every
	 * error. No payload is sent.
	 */
	public RequestThread(String url) {
		this.url = url;
		requestType = 0;
		context = null;
		this.start();
	}
	
	/**
	 * Reads the canvas fields while it is being constructed, so those fields must be set
	 * beforehand. An unknown routeId falls to default and posts to serverUrl itself with an empty
	 * payload.
	 */
	public RequestThread(GameCanvas context, int routeId) {
		this.context = context;
		requestType = routeId;
		// Marks the canvas busy before any field is read, so the flag is already set if an index
		// below throws.
		this.context.busy = true;
		// The script name is appended directly to serverUrl with no separator added between them.
		StringBuffer urlBuffer = new StringBuffer(context.serverUrl);
		StringBuffer payloadBuffer = new StringBuffer();
		
		switch(routeId) {
			case 2:
				urlBuffer.append("login.pl");
				// Every field starts with the separator, so the payload begins with one and run
				// can put the id field directly in front of it.
				payloadBuffer.append("\u00A6key=");
				payloadBuffer.append(context.loginKey);
				payloadBuffer.append("\u00A6productid=");
				payloadBuffer.append("01020203");
				payloadBuffer.append("\u00A6build=");
				payloadBuffer.append("5.4.3");
				payloadBuffer.append("\u00A6model=");
				payloadBuffer.append("motov");
			break;
			case 3:
				urlBuffer.append("login.pl");
				payloadBuffer.append("\u00A6login=");
				payloadBuffer.append(context.nickname);
				payloadBuffer.append("\u00A6pass=");
				payloadBuffer.append(context.password);
				payloadBuffer.append("\u00A6productid=");
				payloadBuffer.append("01020203");
				payloadBuffer.append("\u00A6build=");
				payloadBuffer.append("5.4.3");
				payloadBuffer.append("\u00A6model=");
				payloadBuffer.append("motov");
			break;
			case 4:
				urlBuffer.append("register.pl");
				payloadBuffer.append("\u00A6nickname=");
				payloadBuffer.append(context.nickname);
				payloadBuffer.append("\u00A6reqpass=");
				payloadBuffer.append(context.password);
				payloadBuffer.append("\u00A6productid=");
				payloadBuffer.append("01020203");
				payloadBuffer.append("\u00A6build=");
				payloadBuffer.append("5.4.3");
				payloadBuffer.append("\u00A6model=");
				payloadBuffer.append("motov");
				// The partner field is added only when the application property exists and is not
				// empty.
				String partner = context.game.getAppProperty("Partner");
				if(partner != null && partner.length() > 0) {
					payloadBuffer.append("\u00A6partner=");
					payloadBuffer.append(partner);
				}
			break;
			case 5:
				urlBuffer.append("pay.pl");
				payloadBuffer.append("\u00A6amount=");
				payloadBuffer.append(context.getPaymentAmount());
			break;
			case 6:
				urlBuffer.append("charselectchoose.pl");
				payloadBuffer.append("\u00A6charname=");
				// If selectedIndex is outside loginNames, the constructor throws before start is
				// called, so no request is sent.
				payloadBuffer.append(context.loginNames[context.selectedIndex]);
			break;
			case 7:
				urlBuffer.append("charselectcreate.pl");
				payloadBuffer.append("\u00A6charname=");
				payloadBuffer.append(context.heroName);
				payloadBuffer.append("\u00A6gender=");
				payloadBuffer.append(context.heroGender);
			break;
			case 8:
				urlBuffer.append("charselectdelete.pl");
				payloadBuffer.append("\u00A6charname=");
				payloadBuffer.append(context.menuItems[context.subSelection]);
			break;
			case 9:
				urlBuffer.append("arenachflist.pl");
			break;
			case 10:
				urlBuffer.append("arenachran.pl");
			break;
			case 11:
				urlBuffer.append("invite.pl");
				payloadBuffer.append("\u00A6phoneno=");
				payloadBuffer.append(context.invitePhone);
				payloadBuffer.append("\u00A6email=");
				payloadBuffer.append(context.inviteEmail);
			break;
			case 12:
				urlBuffer.append("betaentry.pl");
			break;
			case 13:
				urlBuffer.append("inbox.pl");
			break;
			case 14:
				urlBuffer.append("readmail.pl");
				payloadBuffer.append("\u00A6mailid=");
				payloadBuffer.append(context.mailId);
			break;
			case 15:
				urlBuffer.append("mailflist.pl");
			break;
			case 17:
				urlBuffer.append("deletemail.pl");
				payloadBuffer.append("\u00A6mailid=");
				payloadBuffer.append(context.mailId);
			break;
			case 18:
				urlBuffer.append("sendmail.pl");
				payloadBuffer.append("\u00A6receivername=");
				payloadBuffer.append(context.mailRecipient);
				payloadBuffer.append("\u00A6mailbody=");
				payloadBuffer.append(context.mailBody);
			break;
			case 19:
				urlBuffer.append("ilistbuy.pl");
				payloadBuffer.append("\u00A6classID=");
				payloadBuffer.append(context.categoryId);
			break;
			case 20:
				urlBuffer.append("buyitem.pl");
				payloadBuffer.append("\u00A6genericID=");
				payloadBuffer.append(context.listItems[context.selectedIndex][0]);
			break;
			case 21:
				urlBuffer.append("selllist.pl");
			break;
			case 22:
				urlBuffer.append("sellitem.pl");
				payloadBuffer.append("\u00A6genericID=");
				payloadBuffer.append(context.listItems[context.selectedIndex][0]);
			break;
			case 23:
				urlBuffer.append("chalreceive.pl");
				payloadBuffer.append("\u00A6name=");
				payloadBuffer.append(context.challengeInfo[2]);
				// Remembers the challenger's name so route 51 can later send it to friendadd.pl.
				context.pendingOpponent = context.challengeInfo[2];
				payloadBuffer.append("\u00A6accept=");
				payloadBuffer.append(context.yesNoAnswer);
			break;
			case 24:
				urlBuffer.append("chalissue.pl");
				payloadBuffer.append("\u00A6name=");
				payloadBuffer.append(context.challengedName);
			break;
			case 25:
				urlBuffer.append("boarddl.pl");
			break;
			case 26:
				urlBuffer.append("submit.pl");
				// Turns are numbered from 1. Two log entries give t1, a1, [e1], t2, a2, [e2]. Each
				// entry must be a String array with at least three elements, and the e field is
				// left out when the third element is empty.
				for(int i = 1; i <= context.moveLog.size(); i++) {
					String[] turnData = (String[])context.moveLog.elementAt(i - 1);
					payloadBuffer.append("\u00A6t");
					payloadBuffer.append(i);
					payloadBuffer.append('=');
					payloadBuffer.append(turnData[0]);
					payloadBuffer.append("\u00A6a");
					payloadBuffer.append(i);
					payloadBuffer.append('=');
					payloadBuffer.append(turnData[1]);
					if(turnData[2].length() > 0) {
						payloadBuffer.append("\u00A6e");
						payloadBuffer.append(i);
						payloadBuffer.append('=');
						payloadBuffer.append(turnData[2]);
					}
				}
			break;
			case 27:
				urlBuffer.append("flee.pl");
			break;
			case 28:
				urlBuffer.append("fightresult.pl");
			break;
			case 29:
				urlBuffer.append("battlereport.pl");
				payloadBuffer.append("\u00A6type=");
				payloadBuffer.append(context.selectedIndex);
			break;
			case 30:
			case 31:
			case 32:
				urlBuffer.append("pmessages.pl");
				payloadBuffer.append("\u00A6idx=");
				// Routes 30, 31 and 32 send idx 1, 2 and 3.
				payloadBuffer.append((routeId - 30) + 1);
				payloadBuffer.append("\u00A6productid=");
				payloadBuffer.append("01020203");
				payloadBuffer.append("\u00A6model=");
				payloadBuffer.append("motov");
			break;
			case 33:
				urlBuffer.append("panimscripts.pl");
				payloadBuffer.append("\u00A6model=");
				payloadBuffer.append("03");
			break;
			case 34:
				urlBuffer.append("version.pl");
				payloadBuffer.append("\u00A6client=");
				payloadBuffer.append("03010502");
				payloadBuffer.append("\u00A6build=");
				payloadBuffer.append("5.4.3");
				payloadBuffer.append("\u00A6model=");
				payloadBuffer.append("motov");
			break;
			case 35:
				String[] pointsData = context.pointsData;
				urlBuffer.append("incabil.pl");
				payloadBuffer.append("\u00A6str=");
				payloadBuffer.append(pointsData[1]);
				payloadBuffer.append("\u00A6int=");
				payloadBuffer.append(pointsData[2]);
				payloadBuffer.append("\u00A6dex=");
				payloadBuffer.append(pointsData[3]);
				payloadBuffer.append("\u00A6tou=");
				payloadBuffer.append(pointsData[4]);
				payloadBuffer.append("\u00A6wil=");
				payloadBuffer.append(pointsData[5]);
				payloadBuffer.append("\u00A6spd=");
				payloadBuffer.append(pointsData[6]);
			break;
			case 36:
				urlBuffer.append("customget.pl");
				// Resets headId to "0" before the request, and no payload fields are sent.
				context.headId = "0";
			break;
			case 37:
				urlBuffer.append("headlist.pl");
				payloadBuffer.append("\u00A6headid=");
				payloadBuffer.append(context.headId);
			break;
			case 38:
				String[] customTexts = context.customTexts;
				urlBuffer.append("customupload.pl");
				payloadBuffer.append("\u00A6taunt1=");
				payloadBuffer.append(customTexts[4]);
				payloadBuffer.append("\u00A6taunt2=");
				payloadBuffer.append(customTexts[5]);
				payloadBuffer.append("\u00A6taunt3=");
				payloadBuffer.append(customTexts[6]);
				payloadBuffer.append("\u00A6greeting=");
				payloadBuffer.append(customTexts[0]);
				payloadBuffer.append("\u00A6victory=");
				payloadBuffer.append(customTexts[1]);
				payloadBuffer.append("\u00A6loose=");
				payloadBuffer.append(customTexts[2]);
				payloadBuffer.append("\u00A6headid=");
				payloadBuffer.append(context.headId);
			break;
			case 39:
				urlBuffer.append("herostats.pl");
			break;
			case 40:
				context.categoryId = 1;
				// falls through to request the first category
			case 41:
				urlBuffer.append("herosksp.pl");
				payloadBuffer.append("\u00A6classID=");
				payloadBuffer.append(context.categoryId);
			break;
			case 42:
				urlBuffer.append("heroskspdelete.pl");
				payloadBuffer.append("\u00A6genericID=");
				// Picks the row with customSlot instead of selectedIndex, and sends column 0 as
				// the id.
				payloadBuffer.append(context.listItems[context.customSlot][0]);
			break;
			case 43:
				urlBuffer.append("equiplist.pl");
				payloadBuffer.append("\u00A6equipid=");
				payloadBuffer.append(context.categoryId);
			break;
			case 44:
				urlBuffer.append("equipdo.pl");
				payloadBuffer.append("\u00A6genericid=");
				payloadBuffer.append(context.listItems[context.selectedIndex][0]);
			break;
			case 45:
				urlBuffer.append("friendadd.pl");
				payloadBuffer.append("\u00A6name=");
				payloadBuffer.append(context.managedName);
			break;
			case 46:
				urlBuffer.append("friendlist.pl");
			break;
			case 47:
				urlBuffer.append("friendremoved.pl");
				payloadBuffer.append("\u00A6name=");
				// Sends column 2 of the selected row as the name, while the buy, sell and equip
				// routes send column 0 as an id.
				payloadBuffer.append(context.listItems[context.selectedIndex][2]);
			break;
			case 48:
				urlBuffer.append("banlistadd.pl");
				payloadBuffer.append("\u00A6name=");
				payloadBuffer.append(context.managedName);
			break;
			case 49:
				urlBuffer.append("banlist.pl");
			break;
			case 50:
				urlBuffer.append("banlistremove.pl");
				payloadBuffer.append("\u00A6name=");
				payloadBuffer.append(context.listItems[context.selectedIndex][2]);
			break;
			case 51:
				urlBuffer.append("friendadd.pl");
				payloadBuffer.append("\u00A6name=");
				// Uses the name saved by route 23 when a challenge was answered.
				payloadBuffer.append(context.pendingOpponent);
			break;
			case 52:
				urlBuffer.append("getranklist.pl");
				payloadBuffer.append("\u00A6ranklistid=");
				payloadBuffer.append(context.selectedIndex);
			break;
			case 53:
				urlBuffer.append("wiseman.pl");
				payloadBuffer.append("\u00A6category=");
				payloadBuffer.append(context.selectedIndex);
			break;
			case 55:
				urlBuffer.append("arenachtlist.pl");
			break;
			case 56:
				urlBuffer.append("arenachslist.pl");
			break;
			case 60:
				urlBuffer.append("clanstats.pl");
			break;
			case 61:
				urlBuffer.append("clanhierarchy.pl");
			break;
			case 63:
				urlBuffer.append("claninvite.pl");
				payloadBuffer.append("\u00A6heroname=");
				payloadBuffer.append(context.clanInvite);
			break;
			case 64:
				urlBuffer.append("clancreate.pl");
				payloadBuffer.append("\u00A6clanname=");
				payloadBuffer.append(context.newClanName);
				payloadBuffer.append("\u00A6clanshortname=");
				payloadBuffer.append(context.newClanShortName);
			break;
			case 65:
				urlBuffer.append("clanlist.pl");
			break;
			case 66:
				urlBuffer.append("clankick.pl");
				payloadBuffer.append("\u00A6heroidx=");
				payloadBuffer.append(context.selectedIndex);
			break;
			case 67:
				urlBuffer.append("myclan.pl");
			break;
			case 68:
				urlBuffer.append("clanjoin.pl");
			break;
			case 69:
				urlBuffer.append("clanedit.pl");
			break;
			case 70:
				urlBuffer.append("pgethead.pl");
				payloadBuffer.append("\u00A6headflag=");
				payloadBuffer.append(context.headMode);
			break;
			case 71:
				urlBuffer.append("clanreject.pl");
			break;
			case 72:
				urlBuffer.append("clanleave.pl");
			break;
			default:
			break;
		}
		url = urlBuffer.toString();
		payload = payloadBuffer.toString();
		
		// start comes last so url, payload and requestType are all assigned before run can read
		// them.
		this.start();
	}
	
	/**
	 * Takes a ready-made URL and payload and leaves busy untouched. The id field is joined
	 * directly to payloadSuffix, so the suffix needs its own leading separator.
	 */
	public RequestThread(GameCanvas context, int routeId, String path, String payloadSuffix) {
		this.context = context;
		requestType = routeId;
		url = path;
		payload = payloadSuffix;
		
		this.start();
	}
	
	public final void run() {
		if(context == null) {
			// plain GET without a game context: just read and discard the response
			try {
				// The true argument asks the connection to throw on timeouts instead of blocking.
				HttpConnection con = (HttpConnection)Connector.open(url, Connector.READ, true);
				InputStream in = con.openInputStream();
				while(in.read() != -1) {}
				in.close();
			} catch (Exception e) {}
			return;
		}
		// The whole request, including retries and pauses, runs under the lock, so the next
		// request can wait through all four attempts of this one.
		synchronized(lock) {
			if(sessionId != null) {
				StringBuffer sb = new StringBuffer();
				sb.append("\u00A6id=");
				sb.append(sessionId);
				sb.append(payload);
				payload = sb.toString();
			}
			else if(requestType == 100) {
				return;
			}
			
			// When the Relay property is set, the connection goes to the relay, and the real URL
			// travels in the X-relay-url header.
			String relayUrl = context.game.getAppProperty("Relay");
			
			boolean noRelay = relayUrl == null;
			if (noRelay) {
				relayUrl = url;
			}
			HttpConnection connection = null;
			OutputStream outStream = null;
			DataInputStream inStream = null;
			
			// attempts runs from 0 to 3, so the attempt made while it equals 3 is the last one.
			while(attempts < 4) {
				try {
					connection = (HttpConnection)Connector.open(relayUrl, Connector.READ_WRITE, true);
					
					if(!noRelay) {
						connection.setRequestProperty("X-relay-url", url);
					}
					
					connection.setRequestMethod("POST");
					
					if (requestType == 34 ||
							requestType == 3 ||
							requestType == 2 ||
							requestType == 100 ||
							requestType == 4) {
						// login-type requests also identify the client
						connection.setRequestProperty("X-User-Agent", "Motorola V600 series");
						// Both values must be present for either field to be appended.
						String muUserId = context.game.getAppProperty("muUserId");
						String muUserKey = context.game.getAppProperty("muUserKey");
						if (muUserId != null && muUserKey != null) {
							StringBuffer sb = new StringBuffer();
							sb.append(payload);
							sb.append("\u00A6muUserId=");
							sb.append(muUserId);
							sb.append("\u00A6muUserKey=");
							sb.append(muUserKey);
							payload = sb.toString();
						}
						String info = context.game.getAppProperty("INFO");
						if (info != null) {
							StringBuffer sb = new StringBuffer();
							sb.append(payload);
							sb.append("\u00A6info=");
							sb.append(info);
							payload = sb.toString();
						}
						String pidChk = context.game.getAppProperty("PID-CHKSUM");
						if (pidChk != null) {
							StringBuffer sb = new StringBuffer();
							sb.append(payload);
							sb.append("\u00A6pid=");
							sb.append(pidChk);
							payload = sb.toString();
						}
					}
					
					outStream = connection.openOutputStream();
					// The payload is sent as UTF-8 from encodeUtf8. No content type or length
					// header is set here.
					outStream.write(encodeUtf8(payload));
					
					int responseCode = connection.getResponseCode();
					
					// A non-200 code on attempts 0 to 2 falls through to a retry. On the last
					// attempt the canvas gets the code and route, for example "404 r13".
					if(responseCode != 200) {
						
						if (attempts >= 3) {
							// last attempt failed, report the status code
							context.showConnectionLost(responseCode+" r"+requestType);
							return;
						}
					} else {
						inStream = connection.openDataInputStream();
						ByteArrayOutputStream output = new ByteArrayOutputStream();
						
						int dat;
						while ((dat = inStream.read()) >= 0)
							output.write(dat);
						
						String decoded = decodeUtf8(output.toByteArray());
						// Set for any 200 reply, even when its body later proves unusable.
						responseSeen = true;
						if (requestType != 100) {
							if (decoded.startsWith("\u00A6")) {
								// The leading separator is stripped. The rest, session id
								// included, goes to the handler.
								String response = decoded.substring(1);
								
								// A "-2" reply ends the request with "sto" and is not retried.
								if(response.equals("-2")) {
									context.showConnectionLost("sto");
									return;
								}
								
								// the session id sits between the first and second separator
								int sessionStart = response.indexOf('\u00A6') + 1;
								int sessionEnd = response.indexOf('\u00A6', sessionStart);
								if(sessionStart > 0 && sessionEnd > 0) {
									sessionId = response.substring(sessionStart, sessionEnd);
								}
								
								try {
									if(requestType == 0 || requestType == 1) {
										context.parseResponse(requestType, response);
									}
									else {
										context.handleResponse(requestType, response);
									}
									return;
								}
								catch (Throwable e2) {
									// Handler failures are reported and never retried, tagged
									// "net(p)" for routes 0 and 1, or for example "net(r13)".
									context.reportError("net(" + (requestType == 0 || requestType == 1 ? "p" : "r" + requestType) + ")", e2);
									return;
								}
							} else {
								// A 200 body that does not start with the separator is retried,
								// and on the last attempt it ends with "rsp".
								if(attempts >= 3) {
									context.showConnectionLost("rsp");
									return;
								}
							}
						} else {
							return;
						}
					}
				} catch (SecurityException e) {
					// connection not permitted, quit the game when it is refused again
					if(securityErrors++ >= 1)
						context.game.destroyApp(true);
					
					// A security refusal is never retried.
					context.showMessage("Please allow#GPRS-connection.#EoE only uses#0.1 MB per hour =#approx. EUR 0.30", 0, 0, 0L);
					return;
				}
				catch(Throwable e) {
					// connection error, give up with a message after the last attempt
					if(attempts >= 3) {
						// A route 100 request gives up silently.
						if (requestType == 100) {
							return;
						}
						if(!responseSeen) {
							context.showMessage("Phone is not setup#to access internet#from Java game.#Please contact your#operator.", 0, 0, 0L);
							return;
						}
						
						String errName = e.getClass().getName();
						// Without a message, the simple class name is used, so a
						// java.io.IOException shows as "IOException".
						context.showConnectionLost(e.getMessage() == null ? errName.substring(errName.lastIndexOf('.')+1)
								: e.getMessage());
						return;
					}
				}
				finally {
					// Runs on every exit from the try, including its returns, so streams are
					// closed even after a handled reply.
					try {
						if (outStream != null) {
							outStream.close();
						}
						if (inStream != null) {
							inStream.close();
						}
						if (connection != null) {
							connection.close();
						}
					}
					catch (IOException ioe) {
						
					}
				}
				// The pause doubles: after the first failed attempt it is 2000 ms, then 4000 ms
				// and 8000 ms. There is no pause after the fourth attempt.
				if (++attempts < 4) {
					try {
						System.gc();
						sleep(1000 << attempts);
					}
					catch (InterruptedException ignored) {
					}
				}
			}
			context.showConnectionLost("gup");
		}
	}
	
	public final static byte[] encodeUtf8(String payload) {
		// The initial capacity is the char count, and the buffer grows when chars need more than
		// one byte.
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(payload.length());
		
		for (int i = 0; i < payload.length(); i++) {
			char referenceChar = payload.charAt(i);
			if (referenceChar <= 0x7F)
				byteOutputStream.write(referenceChar);
			else if (referenceChar <= 0x7FF) {
				byteOutputStream.write(0xC0 | referenceChar >> 6);
				byteOutputStream.write(0x80 | referenceChar & 0x3F);
			} else {
				byteOutputStream.write(0xE0 | referenceChar >> 12);
				byteOutputStream.write(0x80 | referenceChar >> 6 & 0x3F);
				byteOutputStream.write(0x80 | referenceChar & 0x3F);
			}
		}
		
		return byteOutputStream.toByteArray();
	}
	
	/**
	 * Decodes 1- to 3-byte sequences into single chars. Lead bytes of 4-byte sequences, and
	 * continuation bytes with no lead, leave bytesLeft at or below zero. Their chars are dropped
	 * without any replacement.
	 */
	public final static String decodeUtf8(byte[] payload) {
		StringBuffer decoded = new StringBuffer();
		char value = 0;
		// Starting below zero means continuation bytes seen before any lead byte never reach zero,
		// so they are never appended.
		int bytesLeft = -1;
		
		for (int i = 0; i < payload.length; i++) {
			byte referenceByte = payload[i];
			if ((referenceByte & 0xC0) == 0x80) {
				// Each continuation byte adds six bits. For 0xC2 0xA6, the lead sets value to 2
				// and bytesLeft to 1, then 2<<6 | 0x26 gives 0xA6 and the char is appended.
				value = (char) (value << 6 | referenceByte & 0x3F);
				bytesLeft--;
				if (bytesLeft == 0)
					decoded.append(value);
			} else if ((referenceByte & 0x80) == 0)
				decoded.append((char)referenceByte);
			else if ((referenceByte & 0xE0) == 0xC0) {
				value = (char) (referenceByte & 0x1F);
				bytesLeft = 1;
			} else if ((referenceByte & 0xF0) == 0xE0) {
				value = (char) (referenceByte & 0x0F);
				bytesLeft = 2;
			}
		}
		
		return decoded.toString();
	}
	
}
