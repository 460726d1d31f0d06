package com.welvilio.record;

import com.welvilio.buffer.TimedRecord;
import com.welvilio.registry.ResourceRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 捕获的单个请求记录，保存URL、请求方法与header列表
 */
public final class DnsRecord extends TimedRecord {

	
	/**
	 * Null until set; getUrl returns it unchanged, so callers may see null.
	 */
	private String url=null;

	private String method=null;

	/**
	 * Created lazily by setHeaders or getHeaders; stays null until one of them runs.
	 */
	private List<String> headers;// header列表

	/**
	 * Creates a new log record.
	 * 
	 * @param threadId threadId
	 * @param start    start
	 * @param netUsrId netUsrId
	 * @param url      URL.
	 * @param method   method
	 * @param uriEnum  同时用作状态和计数
	 */
	public DnsRecord(final long threadId, final long start, final long netUsrId, final String url, final String method,int uriEnum) {
		super((short) 1, threadId, start, netUsrId);
		this.url = url;
		this.method = method;
		// The same uriEnum value is stored as both state and count, so the two always start equal.
		setState(uriEnum);
		setCount(uriEnum);
		// Called only for its side effect; the returned instance is discarded.
		ResourceRegistry.getInstance();
	}

	public final String getUrl() {
		return url;
	}

	public final String getMethod() {
		return method;
	}

	/**
	 * 设置header，为空时保持原有列表不变
	 * @param headers 转化成String的这些header
	 */
	public final void setHeaders(String[] headers){
		if(headers == null || headers.length == 0)
			return;

		// The list is allocated once and then reused; later calls clear it in place, so a list
		// obtained earlier from getHeaders sees the new contents.
		if(this.headers == null)
			this.headers = new ArrayList<>(headers.length);

		this.headers.clear();
		this.headers.addAll(Arrays.asList(headers));
	}

	/**
	 * 获取header
	 */
	public final List<String> getHeaders() {
		// Never returns null: a missing list is replaced by an empty one that is kept for later
		// calls.
		if (headers == null)
			headers = new ArrayList<String>();
		return headers;
	}
}
