/*
 * Parses one HTTP/1.x message, header and then body, out of byte buffers that may arrive in
 * several pieces, keeping its progress in the inherited byte state. States 0–4 follow line endings
 * until an empty line ends the header. The buffered header is then split into lines: the first
 * goes to the subclass's parseLine, and the rest are scanned for Host, length, chunked and Trailer
 * fields. States 5–14 then skip the body, either by counting Content-Length bytes or by walking
 * chunk-size lines, and state -1 marks the message complete. With no length information, or a HEAD
 * request taken from the connection's queue, the message ends right after the header.
 */
package com.welvilio.parser;

import com.welvilio.buffer.ByteArrayBuilder;
import com.welvilio.cache.ConfigHelper;
import com.welvilio.session.NetworkSession;
import com.welvilio.transfer.Http2StreamBase;

import java.util.Queue;

/**
 * 解析http协议输出流
 */
public abstract class HttpTransferData extends Http2StreamBase {

	/**
	 * 用于保存头的buffer
	 */
	private ByteArrayBuilder headerBuffer = new ByteArrayBuilder();
	/**
	 * 返回的数据内容长度
	 */
	private int contentLength = 0;
	/**
	 * 以返回数据长度
	 */
	private int consumed = 0;
	/**
	 * 是否使用Chunked传输编码
	 * Transfer-Encoding: chunked\r\n
	 */
	private boolean chunked = false;
	/**
	 * 是否在Trailer头部包含了头消息
	 * <p>
	 * Trailer: time\r\n
	 */
	private boolean hasTrailer = false;
	/**
	 * 用于Chunked传输的buffer
	 */
	private ByteArrayBuilder chunkBuffer = new ByteArrayBuilder();
	/**
	 * 当前是否已经解析完请求头
	 */
	private boolean headersParsed = false;
	/**
	 * HTTP状态码
	 */
	private int statusCode = 0;
	/**
	 * 当前请求对应的网络会话
	 */
	private NetworkSession connection;
	/**
	 * Chunked传输编码时，当前chunk剩余的长度,以此来读取body
	 */
	private int chunkSize = 0;

	/**
	 * the connection which has a processed request or response
	 *
	 * @param connection NetworkSession object
	 * @param startTime  请求开始时间
	 * @param endTime    请求结束时间
	 * @param count      byte流大小
	 * @param position   从当前位置
	 * @param selectTime selectTime
	 */
	public HttpTransferData(NetworkSession connection, long startTime, long endTime, int count, int position, int selectTime) {
		super(startTime, endTime, count, position, selectTime, (byte) 1);
		// The connection is read by isHeadRequest and by subclasses through getConnection.
		this.connection = connection;
	}

	/**
	 * 当前客户端请求是否是Head请求
	 *
	 * @return true 是Head请求， false 不是Head请求
	 */
	private boolean isHeadRequest() {
		// Only the last entry of the session's primary queue is read. Only a RequestLineData there
		// can make this true; any other entry, or an exception while reading, counts as not HEAD.
		Queue<Http2StreamBase> nextQueue = connection.getPrimaryQueue();
		if (nextQueue != null) {
			int length = nextQueue.size();
			try {
				if (length > 0) {
					Http2StreamBase logData = (Http2StreamBase) nextQueue.toArray()[length - 1];
					if (logData instanceof RequestLineData) {
						// Compares the method, ignoring case, with the constant at index 2 of
						// HttpProtocol.METHODS.
						return ((RequestLineData) logData).getMethod().equalsIgnoreCase(HttpProtocol.METHODS[2]);
					} else {
						ConfigHelper.logError("response HeadReq warning:" + logData);
						return false;
					}
				}
			} catch (Exception e) {
				ConfigHelper.logError("response HeadReq error:" + e);
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * 解析Content-Length
	 *
	 * @param header Http请求或响应中的head
	 * @return header 0 <br> Content-Length: 19742\r\n
	 */
	private static int parseContentLength(String header) {
		if (header == null) {
			return 0;
		}
		String res = null;

		// Matches by prefix, ignoring case. Failure to parse yields 0, which setContentLength
		// ignores.
		if (header.regionMatches(true, 0, "Content-Length", 0, "Content-Length".length())) {
			// For "Content-Length: 19742" the split gives ["Content-Length", " 19742"], and the
			// trimmed second part parses to 19742. A negative value such as -5 also parses and is
			// stored, but every later body check needs a length above 0.
			String[] parts = header.split(":");
			if (parts.length >= 2) {
				res = parts[1].trim();
			}
		} else if (header.startsWith("cl:")) {
			String[] parts = header.split(":");
			if (parts.length >= 2) {
				res = parts[1].trim();
			}
		}

		if (res != null) {
			try {
				return Integer.parseInt(res);
			} catch (Exception e) {
				ConfigHelper.logError(" parse ContentLength fail! " + header);
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * 获取header对应的value
	 *
	 * @param header Http请求或响应中的head
	 * @return header对应的value
	 */
	private static String getHeaderValue(String header) {
		if (header == null) {
			return null;
		}
		String[] parts;
		String res = null;
		// Only the text between the first and second colon is returned, so "Trailer: a:b" yields
		// "a". A line without a colon yields null.
		parts = header.split(":");
		if (parts.length >= 2) {
			res = parts[1].trim();
		}
		return res;
	}

	/**
	 * 获取Chunked消息中的区块长度
	 *
	 * @param chunkedLengthBytes 用于记录Chunked消息中区块长度的byte数组
	 * @return Chunked消息中的区块长度
	 */
	private static int parseChunkSize(byte[] chunkedLengthBytes) {
		if (chunkedLengthBytes == null) {
			ConfigHelper.logError("chunkedLengthBytes is null!!");
			return 0;
		}
		try {
			// The size line is read as hexadecimal, so "1a" gives 26. A null buffer, or any text
			// that is not a plain hex number, gives 0, which parseBody then treats as the last
			// chunk.
			return Integer.parseInt(new String(chunkedLengthBytes), 16);
		} catch (Exception e) {
			ConfigHelper.logError("convert chunked size error" + e);
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 从byte数组的第一个元素开始解析
	 *
	 * @param in 用于解析的byte数组
	 */
	@Override
	public final int parse(byte[] in) {
		return parse(in, 0);
	}

	/**
	 * 解析byte数组
	 *
	 * @param in     用于解析的byte数组
	 * @param offset 数组用于解析的开始位置
	 */
	@Override
	public final int parse(byte[] in, int offset) {
		// Unlike the base class, this returns the array index just past the bytes this message
		// consumed, so a caller can go on from there.
		if (in == null) {
			return 0;
		}
		int limit = in.length;
		final int start = offset;
		while (offset < limit && !isDone()) {
			switch (getState()) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4: {
					int temp = in.length;
					// Header states: 0 start, 1 inside a line, 2 after CR, 3 after CRLF, 4 after a
					// line end that a blank line may follow. A bare LF in state 1 also moves to 4,
					// so LF-only headers end the same way.
					while (offset < temp) {
						byte ch = in[offset++];
						if (ch == HttpProtocol.CRLF[0]) {
                            /*回车*/
							if (getState() == 1) {
								setState((byte) 2);
							} else if (getState() == 3) {
								setState((byte) 4);
							}
						} else if (ch == HttpProtocol.CRLF[1]) {
                            /*换行*/
							if (getState() == 2) {
								setState((byte) 3);
							} else if (getState() == 4) {
								//一个\r\n属于上一行的结束标记，另一个\r\n属于本行的结束标记
							    /* 解析完request head */
							    headerLabel:{
								    if (!headersParsed) {
									    headersParsed = true;
									    this.setState((byte) 5);
									    headerBuffer.append(in, offset);
									    String headerStr = headerBuffer.toText();
									    String[]    headers;
									    // CRLF is the preferred separator, and LF alone is used
									    // only when no CRLF occurs anywhere in the text. With
									    // neither, no field is parsed and the body decision below
									    // relies on the defaults.
									    if (headerStr.contains("\r\n")) {
										    headers = headerStr.split("\r\n");
									    } else if (headerStr.contains("\n")) {
										    headers = headerStr.split("\n");
									    } else {
										    ConfigHelper.logError("parse Header error!Http header not contains  '\\r\\n' or '\\n'.Current Header is " + headerStr);
										    break headerLabel;
									    }
									    if (headers == null || headers.length == 0) {
                                            /* 读取头数据有异常, 数据不正常, 没有head头 */
										    ConfigHelper.logError("parse Header unkown exception! Current header is " + headerStr);
									    } else {
										    // For a response whose first line does not start with
										    // HTTP/1.1 or HTTP/1.0, the buffered header is dropped
										    // and status, length and chunked stay unset, so the
										    // code below ends the message with no body.
										    if ((this instanceof ResponseLineData) && headers[0] != null) {
											    headers[0] = headers[0].trim();
											    if (!headers[0].startsWith("HTTP/1.1") && !headers[0].startsWith("HTTP/1.0")) {
												    /* 不是状态行时丢弃已缓存的头 */
												    headersParsed = true;
												    headerBuffer.reset();
											    } else {
												    parseLine(headers[0]);
												    parseHeaders(headers);
											    }
										    } else {
											    parseLine(headers[0]);
											    parseHeaders(headers);
										    }
									    }
								    }
							    }
								/* Content-Length或Transfer-Encoding: chunked都是非必须项 */
								/* 判断是否有body１、Content-Length; ２、第一个chunk size */
								boolean bodyLabel = chunked || contentLength > 0;
                                /* 没有body或是HEAD请求 */
								if (!bodyLabel || isHeadRequest()) {
									// A response that ends here skips any bytes left in the buffer
									// by moving offset to its end; for example, 30 leftover bytes
									// are logged and dropped.
									if (temp > offset && (this instanceof ResponseLineData)) {
										int tmp = temp - offset;
										offset = in.length;
										ConfigHelper.logError("HttpTransferData--------------\u54cd\u5e94\u6570\u636e\u4e2d\u6709\u810f\u6570\u636e,\u4e22\u5f03\u8be5buffer\u4e2d\u5269\u4f59\u7684\u5b57\u8282\u5927\u5c0f:" + tmp);
									}
									setState((byte) -1);
									/* body已经读取完毕or没有body */
									break;
								}
								//解析body
								offset = parseBody(in, offset);
								// This break leaves only the byte loop. The outer loop then checks
								// the state parseBody left and stops when the message is done or
								// the buffer ends.
								break;
							} else if (getState() == 1) {
								setState((byte) 4);
							}
						} else {
							setState((byte) 1);
						}
					}
					if (!headersParsed) {
						// The whole header is not here yet: keep this buffer's part of it.
						headerBuffer.appendBytes(in, offset - start, start);
					}
				}
				break;
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
					// A later buffer for the same message resumes here, in whichever body state
					// parseBody left.
					offset = parseBody(in, offset);
					break;
				default:
					break;
			}
		}
		return offset;
	}


	/**
	 * 解析请求头中所包含的域
	 *
	 * @param head 经过分割获取到的请求头数组
	 */
	private void parseHeaders(String[] head) {
		// At least one field line is needed after the first line; a header with only a start line
		// logs and sets nothing.
		if (head == null || (head.length <= 1)) {
			ConfigHelper.logError(" \u8bf7\u6c42\u5934\u5f02\u5e38! " + head);
			return;
		}
		/**
		 * 从index=1开始进行解析Headers信息，index=0为请求行的描述信息
		 */
		for (int i = 1; i < head.length; i++) {
			// Field names are matched by prefix, so any line starting with "Host" or
			// "Content-Length", in any case, counts. Connection and User-Agent are matched
			// case-sensitively and change nothing.
			String temp = head[i].trim();
			if (temp.regionMatches(true, 0, "Host", 0, "Host".length())) {
				String address = null;
				if (temp != null) {
					// "Host: host:8080" splits into three parts and is rebuilt as "host:8080"; any
					// parts after a second colon are dropped.
					String[] strs = temp.split(":");
					if (strs.length == 2) {
						address = strs[1].trim();
					} else if (strs.length >= 3) {
						address = strs[1].trim() + ":" + strs[2].trim();
					}
				}
				//设置请求的host
				this.setHost(address);
			} else if (temp.regionMatches(true, 0, "Content-Length", 0, "Content-Length".length())) {
				setContentLength(parseContentLength(temp));
			} else if (temp.startsWith("cl:")) {
				setContentLength(parseContentLength(temp));
			} else if (temp.regionMatches(true, 0, "Transfer-Encoding", 0, "Transfer-Encoding".length())) {
				String value = getHeaderValue(temp);
				if (value != null) {
					// Only the value chunked, in any case, enables chunked parsing, and a later
					// Transfer-Encoding line can turn it off again.
					chunked = value.equalsIgnoreCase("chunked");
				}
			} else if (temp.startsWith("Connection")) {
				String value = getHeaderValue(temp);
				if (value != null) {
					if (value.toLowerCase().contains("close")) {
						/* 服务端决定了关闭连接 */
					}
				}
			} else if (temp.startsWith("User-Agent")) {
				/* User-Agent 不处理 */
			} else if (temp.regionMatches(true, 0, "Trailer", 0, "Trailer".length())) {
				String value = getHeaderValue(temp);
				if (value != null) {
					value = value.trim();
					if (value.length() > 0) {
						// Any non-empty Trailer value makes parseBody expect one trailer line
						// after the last chunk.
						hasTrailer = true;
					}
				}
			}
		}
	}

	/**
	 * 设置返回数据的长度, 为0时忽略
	 */
	private void setContentLength(int cl) {
		// A failed parse returns 0, so it cannot overwrite a length set by an earlier field.
		if (cl == 0) {
			return;
		}
		contentLength = cl;
	}

	/**
	 * 增加已经返回的数据长度
	 *
	 * @param inc 增加的长度
	 */
	private void addConsumed(int inc) {
		// consumed totals the body bytes across buffers and is compared with contentLength in
		// parseBody.
		consumed += inc;
	}

	/**
	 * 设置当前请求的状态码
	 *
	 * @param statusCode
	 */
	public final void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * 获取请求的状态码
	 */
	@Override
	public final int getStatusCode() {
		return statusCode;
	}

	/**
	 * 获取头的字符串, 最多8192字节
	 */
	@Override
	public final String getRawText() {
		if (headerBuffer.getData() == null)
			return "";
		byte[] b = headerBuffer.getData();
		// Keeps the first 8192 bytes and decodes them with the platform default charset.
		if (b.length > 8192) {
			byte[] c = new byte[8192];
			System.arraycopy(b, 0, c, 0, 8192);
			b = c;
		}
		return new String(b);
	}

	/**
	 * eg. 获取连接信息
	 *
	 * @return session message
	 */
	public final NetworkSession getConnection() {
		return connection;
	}

	/**
	 * 解析消息的body
	 *
	 * @param in     用于解析的byte数组
	 * @param offset 数组用于解析的开始位置
	 * @return 解析后的位置
	 */
	private int parseBody(byte[] in, int offset) {
		byte ch;
		int limit = in.length;
		// Chunked states: 5 or 7 collect the hex size digits, 8 follows a CR, 9 is chunk data, 10
		// follows the CR that ends a chunk, 11–12 are a trailer line, and 13–14 the final blank
		// line. For example, in "1a\r\n"+26 bytes+"\r\n0\r\n\r\n", CR→8 and LF→9 with size 26, the
		// data is skipped, CR→10 and LF→7, then "0" leads to 13 and the last CRLF reaches -1.
		if (chunked) {
			boolean discard = false;
			/* Transfer-Encoding: chunked 正文由一个或多个非空块组成 */
			while (offset < limit && !isDone()) {
				ch = in[offset];
				discard = false;
				if (ch == HttpProtocol.CRLF[0]) {
					if (getState() == 7) {
						setState((byte) 8);
					} else if (getState() == 9) {
						// While chunk bytes remain, a CR is counted as data; only once chunkSize
						// is used up does it start the chunk's closing CRLF.
						if (this.chunkSize <= 0) {
							setState((byte) 10);
						} else {
							--this.chunkSize;
						}
					} else if (getState() == 11) {
						setState((byte) 12);
					} else if (getState() == 13) {
						setState((byte) 14);
					}
					discard = true;
				} else if (ch == HttpProtocol.CRLF[1]) {
					if (getState() == 8) {
						setState((byte) 9);
						this.chunkSize = parseChunkSize(chunkBuffer.getData());
						/* 该chunk是最后一个chunk，最后会有至少0\r\n表示数据传输结束 */
						if (this.chunkSize == 0) {
							if (hasTrailer) {
								setState((byte) 11);
							} else {
								setState((byte) 13);
							}
						} else {
							ConfigHelper.logInfo("chunked size: " + this.chunkSize);
						}
					} else if (getState() == 10) {
						setState((byte) 7); // 等待读新chunk
						// Clearing here keeps the next size line's digits from being appended to
						// the previous ones.
						chunkBuffer.reset();
					} else if (getState() == 12) {
						setState((byte) 13);
					} else if (getState() == 9) {
						if (this.chunkSize > 0) {
							--this.chunkSize;
						}
					} else if (getState() == 14) {
						setState((byte) -1);
					}
					discard = true;
				} else { //非cr lf
					if ((getState() != 7) && (getState() != 5)) {
						if (this.chunkSize > 0) {
							// Data is skipped in bulk: with chunkSize 100 and 40 bytes left, 60
							// remain for the next buffer. With 30 left to read, offset moves 30
							// and the next byte is read one at a time.
							int delta = limit - offset;
							if (this.chunkSize >= delta) {
								this.chunkSize -= delta;
								/* 已经将byte流全部读完 */
								offset = limit;
							} else {
								offset += this.chunkSize;
								this.chunkSize = 0;
							}
						} else {
							// Any other byte outside a size line or chunk data, such as trailer
							// text in state 11, is dropped.
							discard = true;
						}
					} else {
						chunkBuffer.appendByte(ch);
						setState((byte) 7);
						discard = true;
					}
				}
				// Bulk skipping has already moved offset, so only single-byte cases advance here.
				if (discard) {
					offset++;
				}
			}
			return offset;
		}
		/*Content-Length: 19742\r\n*/
		if (contentLength > 0) {
			// With Content-Length 100 and 60 body bytes in the first buffer, consumed becomes 60
			// and the state 6. A next buffer of 50 bytes needs 40, so offset moves 40, the state
			// becomes -1, and the last 10 bytes are left to the caller.
			int len = limit - offset;
			int neededLen = contentLength - consumed;
			if (neededLen > 0) {// not consumed done
				if (len < neededLen) {
					/* 当前头的body数据没读完，需要加上已经读的字节数 */
					addConsumed(len);
					/* body没读完，继续等待后续数据 */
					setState((byte) 6);
					return limit;
				}
				addConsumed(neededLen);
				/* 当前data足够读完body数据，更新index */
				offset += neededLen;
				/* 当前请求的body数据已经读完 */
				setState((byte) -1);
				return offset;
			}
			return offset;
		}
		// With neither chunked nor a positive length, nothing is consumed and offset comes back
		// unchanged.
		return offset;
	}

	/**
	 * Called with the first header line once the whole header has arrived.
	 */
	public abstract void parseLine(String line);

	/**
	 * Does nothing here; it receives the parsed Host value, which may be null.
	 */
	public void setHost(String host) {}

}
