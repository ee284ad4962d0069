/*
 * Decodes frames from a BLE byte stream and builds request frames to send over it. A frame starts
 * with the header 55 AA 00 00 AA 55, then a command byte, a little-endian address, a length byte,
 * the data and a little-endian CRC-16; history frames below 0x4FFF carry no CRC. getFullFrame puts
 * bytes left over in tempList in front of each new packet, finds the header, checks the CRC and
 * routes the frame by address: upgrade replies at 0x8000 and up, history at 0x4000–0x4FFF, and the
 * rest to realDataAnaly, which fills the shared static arrays. getData polls five addresses in
 * turn on a timer, and the 0x2100 request length depends on counts decoded from the 0x2000 and
 * 0x2032 replies.
 */
package com.example.newbms;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.example.newbms.BLE.BLEActivity;
import com.example.newbms.others.HexUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

public class DataProcess {
	private static final String TAG = "datas";
	/**
	 * Next header byte the search expects; it steps through 55 AA 00 00 AA 55 as bytes match.
	 */
	public static volatile byte frameHead = (byte) 0x55;//帧头状态
	/**
	 * Count of bytes stored in dataRx for the frame being read, header included.
	 */
	public static volatile int index = 0;//数据索引
	public static volatile boolean headFlag = false;//有帧头标志
	public static volatile boolean frameFlag = false;//帧结束标志  查完CRC为结束标准
	public static volatile boolean finishFlag;//历史数据读取完毕标志
	public static volatile boolean upgradeRetFlag;//升级确认帧结果
	public static Context mContext;
	public static volatile int dataStartAddr;//数据起始地址
	public static volatile int dataLen;//读到数据的长度为
	public static volatile int crcRx;//接收到的CRC
	public static volatile int crcCalcul;//计算出的CRC
	public static volatile byte BATStrings;//电池串数
	public static volatile byte TempNum;//温度个数
	public static volatile int[] mainInfoArray = new int[50];
	public static volatile int[] productInfoArray = new int[70];
	public static volatile int[] volArray = new int[90];
	public static volatile int[] historyExtremumArray = new int[90];
	public static volatile int frameNum = -1;//帧数
	/**
	 * Bytes at the end of one packet that did not make a whole frame; getFullFrame puts them in
	 * front of the next packet.
	 */
	private static volatile List<Byte> tempList = new ArrayList<>();
	/**
	 * Offset in the joined array where unconsumed bytes begin; only history frames move it
	 * forward.
	 */
	private static volatile int readCount = 0;
	public static volatile Timer getFrameTimer;
	/**
	 * Selects which of the five requests the polling timer sends next, 1 to 5.
	 */
	public static volatile int sendFrameFlag = 1;
	public static int testType = 1;
	public static String updateStr = "";
	public static boolean isSendHis = false;


	/**
	 * 一帧帧的解析数据
	 */
	public synchronized static void getFullFrame(byte[] packet, int packetLen) {
		int startIndex = 0;
		readCount = 0;
		byte[] dataRx = new byte[200];
		// Leftover bytes go first so a frame split over two packets is read whole; the list is
		// then emptied and refilled only with what stays unparsed.
		byte[] arr = combineArr(listToArr(tempList), packet);
		tempList.clear();
		frameHead = (byte) 0x55;
		index = 0;
		headFlag = false;
		frameFlag = false;
		readCount = startIndex;
		for (int i = startIndex; i < arr.length; i++) {
			if (headFlag) {//有帧头
				dataRx[index++] = arr[i];
				if (index > 200 || index == 200) {//防止数据越界 解析完毕重置数据 否则进入0x8000解析程序
					frameFlag = false;
					frameHead = (byte) 0x55;
					index = 0;
					headFlag = false;
					break;
				}
				// Once the ten bytes up to the length are in, the address comes from bytes 7 (low)
				// and 8 (high) and the length from byte 9; e.g. 00 20 54 gives address 0x2000 and
				// 84 data bytes.
				if (index == 10) {
					dataStartAddr = ((dataRx[8] << 8) & 0xFF00) + (dataRx[7] & 0xFF);
					dataLen = dataRx[9] & 0xFF;
					// A frame that cannot fit the 200-byte buffer is dropped.
					if (dataLen + 12 > dataRx.length) {
						frameFlag = false;
						frameHead = (byte) 0x55;
						index = 0;
						headFlag = false;
						break;
					}
					//不是历史数据地址时不检查剩余长度
					if (dataStartAddr < 0x4000 || dataStartAddr > 0x4FFF) {
						continue;
					}
					// History frames need their whole length in this packet; otherwise the bytes
					// from readCount on are saved and parsing waits for the next packet. 0x4FFF
					// counts 12 overhead bytes, the other history addresses 10.
					int checkNum = (dataStartAddr >= 0x4000 && dataStartAddr < 0x4FFF) ? 10 : 12;
					if (arr.length - readCount < checkNum + dataLen) {
						tempList.clear();
						for (int j = readCount; j < arr.length; j++) {
							tempList.add(arr[j]);
						}
						return;
					}
				}
				// Overhead is 6 header bytes, command, two address bytes, length and two CRC
				// bytes; e.g. 0x2000 with 84 data bytes is complete at index 96, while 0x4001 with
				// 8 bytes, lacking a CRC, is complete at 18.
				int frameLen = 12;
				if (dataStartAddr >= 0x4000 && dataStartAddr < 0x4FFF) {//历史数据问题处理
					frameLen = 10;
				}
				if (index == frameLen + dataLen) {
					// The CRC is computed over command, address, length and data, which is dataLen
					// + 4 bytes after the header.
					crcRx = ((dataRx[index - 1] << 8) & 0xFF00) + (dataRx[index - 2] & 0xFF);
					byte[] temp = new byte[index];
					System.arraycopy(dataRx, 0, temp, 0, index);
					crcCalcul = calculCRC16(remove(0, 6, temp), dataLen + 4);
					// History frames are accepted without comparing the CRC, and readCount moves
					// past them so a later save keeps only the bytes that follow.
					if (dataStartAddr >= 0x4000 && dataStartAddr <= 0x4FFF) {
						//历史数据
						frameFlag = true;
						readCount = readCount + frameLen + dataLen;
					} else if ((crcCalcul & 0xFFFF) == crcRx) {
						frameFlag = true;
					} else {
						// A frame whose CRC does not match is dropped, and the search for the next
						// header starts again.
						frameHead = (byte) 0x55;
						index = 0;
						headFlag = false;
					}
				}
				// State is reset before dispatch so the search for the next header starts at the
				// following byte.
				if (frameFlag) {
					frameHead = (byte) 0x55;
					index = 0;
					headFlag = false;
					frameFlag = false;
					if (dataStartAddr >= 0x8000) {//解析0x8000地址后数据 确认帧
						Log.e("upd", "进入地址大于0x8000 函数解析=" + HexUtil.bytes2hex(dataRx, dataRx.length));
						// Byte 9 is the length; a one-byte reply whose data is 00 sets
						// upgradeRetFlag, any other value clears it.
						String c = HexUtil.byte2hex(dataRx[9]);
						if ("01".equals(c)) {
							if (dataRx[10] == 0x00) {
								upgradeRetFlag = true;
							} else {
								upgradeRetFlag = false;
							}
							if (dataStartAddr <= 0x8002) {
								updateStr = HexUtil.bytes2hex(dataRx, 15);
							}
						}
					} else if (dataStartAddr >= 0x4000 && dataStartAddr <= 0x4FFF) {
						//返回历史数据帧
						if (dataStartAddr == 0x4FFF) {//最后一帧
							// The last history frame carries either FF FF FF FF, which ends the
							// transfer and sends the lastHistoryData broadcast through mContext,
							// so mContext must be set first, or the total frame count as a
							// little-endian 32-bit value in bytes 10 to 13.
							if (dataRx[10] == (byte) 0xFF && dataRx[11] == (byte) 0xFF && dataRx[12] == (byte) 0xFF && dataRx[13] == (byte) 0xFF) {
								finishFlag = true;
								Intent intent = new Intent("lastHistoryData");
								mContext.sendBroadcast(intent);
							} else {
								String a = HexUtil.byte2hex(dataRx[10]);
								String b = HexUtil.byte2hex(dataRx[11]);
								String c = HexUtil.byte2hex(dataRx[12]);
								String d = HexUtil.byte2hex(dataRx[13]);
								if ("FF".equals(a) && "FF".equals(b) && "FF".equals(c) && "FF".equals(d)) {
									finishFlag = true;
									Intent intent = new Intent("lastHistoryData");
									mContext.sendBroadcast(intent);
								} else {
									frameNum = ((dataRx[13] & 0xFF) << 24) |
											((dataRx[12] & 0xFF) << 16) |
											((dataRx[11] & 0xFF) << 8) |
											(dataRx[10] & 0xFF);
									Log.i(TAG, "总帧数：" + Integer.toHexString(frameNum));
								}
							}
						}
					} else {
						realDataAnaly(dataRx);
					}
				}
			} else {//无帧头进行查帧头
				// On a mismatch the search restarts; a mismatched 0x55 counts as the first header
				// byte, so a header right after a stray byte is still found.
				if (frameHead != arr[i]) {//帧头下一个字符被遗漏
					index = 0;
					frameHead = 0x55;
					if (arr[i] == 0x55) {
						dataRx[index++] = arr[i];
						frameHead = (byte) 0xAA;
					}
				} else {
					dataRx[index++] = arr[i];
					// With ten bytes or fewer left after readCount, the rest is stored for the
					// next packet and the call ends.
					if (arr.length - readCount <= 10) {
						tempList.clear();
						for (int j = readCount; j < arr.length; j++) {
							tempList.add(arr[j]);
						}
						frameHead = 0x55;
						index = 0;
						headFlag = false;
						frameFlag = false;
						return;
					}
					// After storing header byte n, frameHead becomes the header's next byte; at
					// six bytes the header is complete.
					switch (index) {
						case 1:
							frameHead = (byte) 0xAA;
							break;
						case 2:
							frameHead = (byte) 0x00;
							break;
						case 3:
							frameHead = (byte) 0x00;
							break;
						case 4:
							frameHead = (byte) 0xAA;
							break;
						case 5:
							frameHead = (byte) 0x55;
							break;
						default:
							break;
					}
					if (index == 6) {
						headFlag = true;
					}
				}
			}
		}
		// A header or frame cut off by the end of this packet is kept for the next one.
		for (int j = arr.length - index; index > 0 && j < arr.length; j++) {
			tempList.add(arr[j]);
		}
	}

	/**
	 * 实时数据解析
	 *
	 * @param dataRx 数据
	 */
	public static void realDataAnaly(byte[] dataRx) {
		int temp = 0;
		int[] words = new int[90];
		if (dataLen > 180) {
			return;
		}
		for (int i = 0; i < dataLen; i += 2) {
			// Data is little-endian 16-bit words, e.g. bytes 34 12 give 0x1234. The 180-byte limit
			// above keeps the result within the 90 entries of words.
			words[temp++] = (dataRx[10 + i] & 0xFF) + ((dataRx[10 + i + 1] << 8) & 0xFF00);
		}
		// For 0x2000, 0x2076 and 0x5000 the copy takes the target's full length from the 90-word
		// buffer, so entries past dataLen / 2 become zero.
		switch (dataStartAddr) {
			case 0x2000:
				System.arraycopy(words, 0, mainInfoArray, 0, mainInfoArray.length);
				//电池串数
				BATStrings = (byte) ((mainInfoArray[39] >> 8) & 0xFF);
				break;
			case 0x2076://产品信息
				System.arraycopy(words, 0, productInfoArray, 0, productInfoArray.length);
				break;
			case 0x2100://电压信息
				// volArray is replaced, not filled, so its length follows the current counts,
				// capped at 90.
				volArray = new int[Math.min(get2100Len(), words.length)];
				System.arraycopy(words, 0, volArray, 0, volArray.length);
				break;
			case 0x5000://极值数据
				System.arraycopy(words, 0, historyExtremumArray, 0, historyExtremumArray.length);
				break;
			case 0x2032://温度信息
				// The temperature count is the high byte of the first word.
				TempNum = (byte) ((words[0] >> 8) & 0xFF);
				break;
			default:
				break;
		}
	}

	private static int get2100Len() {
		// e.g. 16 cells and 4 temperatures give 16 × 2 + 4 + 2 = 38.
		int junhengLen = getJunhengNum();
		return BATStrings * 2 + TempNum + junhengLen;
	}

	public static int getJunhengNum() {
		// Up to 16 cells gives 2, up to 32 gives 4, more gives 6.
		return BATStrings <= 0x10 ? 2 : (BATStrings <= 32 ? 4 : 6);
	}


	/**
	 * 从数组中去掉从idx开始的len个字节
	 *
	 * @param idx 起始位置
	 * @param len 去掉的字节数
	 * @param a   目标数组
	 */
	public static byte[] remove(int idx, int len, byte[] a) {
		// An array too short for the cut comes back unchanged.
		if ((idx + len) > a.length) {
			return a;
		}
		// Shifts the tail down over the cut in place, so the caller's array changes, and
		// zero-fills its end; the result is a new array of a.length - len bytes, e.g. remove(0, 6,
		// ten bytes) returns bytes 6 to 9.
		for (int i = 0; i < a.length - idx; i++) {
			if ((idx + len + 1 + i) > a.length) {
				a[idx + i] = 0x00;
			} else {
				a[idx + i] = a[idx + len + i];
			}
		}
		byte[] b = new byte[a.length - len];
		for (int i = 0; i < (a.length - len); i++) {
			b[i] = a[i];
		}
		return b;
	}


	/**
	 * 获取数据CRC32
	 *
	 * @param datas 数据
	 */
	public static int calculCRC32(byte[] datas) {
		CRC32 crc32 = new CRC32();
		crc32.update(datas);
		// getValue holds an unsigned 32-bit value in a long; the cast keeps those 32 bits, so the
		// result may be negative.
		return (int) crc32.getValue();
	}


	/**
	 * 获取数据帧CRC16  X16+X12+X5+1
	 *
	 * @param buf 数据帧
	 * @param len 数据帧长度
	 */
	public static int calculCRC16(byte[] buf, int len) {
		// CRC-16 with polynomial 0x1021 and start value 0xFFFF, kept to 16 bits by the short cast
		// after each shift. The result is sign-extended, so it can be negative, and callers take
		// the low and high bytes with masks. It works on a local value, so the sending and the
		// receiving thread can both call it.
		int crc = (short) 0xFFFF;
		int p = 0;
		while (len-- != 0) {
			// A negative byte sign-extends here, but bits 8 to 15 still hold the byte, and the
			// bit-15 test and the short cast look at nothing higher.
			crc ^= (buf[p++] << 8);
			for (int j = 0; j < 8; j++) {
				crc = (crc & 0x8000) != 0 ?
						((crc << 1) ^ 0x1021) : (crc << 1);
				crc = (short) crc;
			}
		}
		return crc;
	}

	/**
	 * 发送读取命令
	 */
	public static void pack_sendData(int address, int len) {
		// Read request with command 0; the length is cast to a byte, so values over 255 wrap, and
		// the CRC over bytes 6 to 9 is written low byte first.
		byte[] temp = new byte[12];
		temp[0] = (byte) 0x55;
		temp[1] = (byte) 0xAA;
		temp[2] = (byte) 0x00;
		temp[3] = (byte) 0x00;
		temp[4] = (byte) 0xAA;
		temp[5] = (byte) 0x55;
		temp[6] = (byte) 0x00;
		temp[7] = (byte) (address & 0xFF);
		temp[8] = (byte) (address >> 8);
		temp[9] = (byte) (len);
		byte[] t = new byte[10];
		System.arraycopy(temp, 0, t, 0, 10);
		int c = calculCRC16(remove(0, 6, t), 4);
		temp[10] = (byte) (c & 0xFF);
		temp[11] = (byte) ((c >> 8) & 0xFF);
		BLEActivity.BLEWriteData(temp, temp.length);

	}

	/**
	 * 发送单字节数据命令
	 */
	public static void pack_sendByte(int cmd, int address, int value) {
		// The array has 14 bytes, but only the first 13, header through CRC, are passed on.
		byte[] temp = new byte[14];
		temp[0] = (byte) 0x55;
		temp[1] = (byte) 0xAA;
		temp[2] = (byte) 0x00;
		temp[3] = (byte) 0x00;
		temp[4] = (byte) 0xAA;
		temp[5] = (byte) 0x55;
		temp[6] = (byte) cmd;
		temp[7] = (byte) (address & 0xFF);
		temp[8] = (byte) (address >> 8);
		temp[9] = (byte) 1;
		temp[10] = (byte) (value & 0xFF);
		byte[] t = new byte[11];
		System.arraycopy(temp, 0, t, 0, 11);
		int c = calculCRC16(remove(0, 6, t), 5);
		temp[11] = (byte) (c & 0xFF);
		temp[12] = (byte) ((c >> 8) & 0xFF);
		BLEActivity.BLEWriteData(temp, temp.length - 1);
	}

	/**
	 * 发送命令
	 *
	 * @param dataArray 数据
	 * @param cmd       命令
	 * @param address   地址
	 * @param len       长度
	 * @param srcPos    数据起始位置
	 */
	public static byte[] pack_sendData(byte[] dataArray, int cmd, int address, int len, int srcPos) {
		byte[] temp = new byte[len + 12];
		temp[0] = (byte) 0x55;
		temp[1] = (byte) 0xAA;
		temp[2] = (byte) 0x00;
		temp[3] = (byte) 0x00;
		temp[4] = (byte) 0xAA;
		temp[5] = (byte) 0x55;
		temp[6] = (byte) cmd;
		temp[7] = (byte) (address & 0xFF);
		temp[8] = (byte) (address >> 8);
		temp[9] = (byte) (len);
		// If dataArray is null or shorter than len, the data field stays zero but still counts in
		// the frame and the CRC.
		if (dataArray != null && len <= dataArray.length) {
			//有效数据
			System.arraycopy(dataArray, srcPos, temp, 10, len);
		}
		// The 250-byte work buffer limits len to 240; remove then yields 244 bytes, of which only
		// the first len + 4 enter the CRC.
		byte[] t = new byte[250];
		System.arraycopy(temp, 0, t, 0, 10 + len);
		int c = calculCRC16(remove(0, 6, t), 10 + len - 6);
		temp[10 + len] = (byte) (c & 0xFF);
		temp[len + 11] = (byte) ((c >> 8) & 0xFF);
		BLEActivity.BLEWriteData(temp, temp.length);
		return temp;
	}

	public static void getData() {
		// A restart always begins with the 0x2000 read, and any earlier timer is cancelled so a
		// single poll runs.
		sendFrameFlag = 1;
		if (getFrameTimer != null) {
			getFrameTimer.cancel();
			getFrameTimer = null;
		}
		getFrameTimer = new Timer();
		// One request goes out every 500 ms after a 10 ms delay, on the timer's thread, so a full
		// round of five takes 2.5 s.
		getFrameTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				switch (sendFrameFlag) {
					case 1:
						sendFrameFlag++;
						pack_sendData(0x2000, 0x54);
						break;
					case 2:
						sendFrameFlag++;
						pack_sendData(0x2032, 0x2);
						break;
					case 3:
						sendFrameFlag++;
						pack_sendData(0x2076, 0x8A);
						break;
					case 4:
						sendFrameFlag++;
						// The length comes from counts set by the 0x2000 and 0x2032 replies;
						// before those arrive it is 2.
						pack_sendData(0x2100, get2100Len());
						break;
					case 5:
						sendFrameFlag = 1;
						pack_sendData(0x5000, 180);
						break;
					default:
						break;
				}
			}
		}, 10, 500);
	}

	public static String IntArrayToASCIIString(int[] srcArray, int start, int len) {
		// Each int gives its low byte then its high byte, e.g. 0x4241 gives AB; a range past the
		// array returns null.
		if (srcArray == null || start + len > srcArray.length) {
			return null;
		}
		int[] temp = new int[len];
		System.arraycopy(srcArray, start, temp, 0, len);
		StringBuilder sb = new StringBuilder();
		for (int t : temp) {
			sb.append(getAsciiStr(t & 0xFF)).append(getAsciiStr(t >> 8 & 0xFF));
		}
		return sb.toString().trim();
	}

	public static String getAsciiStr(int value) {
		// Values above 127 become hex followed by a dot, e.g. 200 gives c8.
		if (value >= 0 && value <= 127) {
			return Character.toString((char) value);
		} else {
			return Integer.toHexString(value) + ".";
		}
	}

	/**
	 * Returns the low and high byte of each int as characters with no filtering, after logging the
	 * values and every byte.
	 */
	public static String IntArrayToRawString(int[] srcArray, int start, int len) {
		if (srcArray == null || start + len > srcArray.length) {
			return null;
		}
		int[] temp = new int[len];
		System.arraycopy(srcArray, start, temp, 0, len);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(temp[i]);
		}
		Log.e("aaa", "bb=" + sb.toString());
		StringBuilder sb1 = new StringBuilder();
		for (int t : temp) {
			Log.e("aaa", "a3=" + (t & 0xFF));
			Log.e("aaa", "a4=" + (t >> 8 & 0xFF));
			sb1.append((char) (t & 0xFF)).append((char) (t >> 8 & 0xFF));
		}
		return sb1.toString();
	}

	/**
	 * 合并两个数组
	 */
	public static byte[] combineArr(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	public static void clearTempList() {
		// The list is replaced rather than cleared, so leftover bytes of a split frame are
		// dropped.
		tempList = new ArrayList<>();
	}

	private static byte[] listToArr(List<Byte> tempList) {
		byte[] bytes = new byte[tempList.size()];//声明数组长度
		for (int i = 0; i < tempList.size(); i++) {
			bytes[i] = tempList.get(i);//每个值进行拆箱赋值
		}
		return bytes;
	}
}
