package com.sellalia.common.bean;

import org.litepal.crud.DataSupport;

/**
 * Persisted through LitePal, so the private fields act as columns; renaming a field changes the
 * stored column.
 */
public class Notice extends DataSupport {

    /**
     * Numeric fields default to 0 and String fields to null until a setter runs; nothing is
     * validated on set.
     */
    private double yesterday;//前一交易日
    private String Name;	//股票名称
    private String Code;/* 股票代码 */

    /**
     * Kept as-is; the getters and setters below copy values straight through with no conversion.
     */
    private String Data;	//提醒内容
    private int xg;//信号开关
    private int tp;//重要程度
    private int dq;//类型
    private int cq;//到期天数
    private int xq;//续期
    private double noterday;//递延费金额/手续费
    private String cqData;//到期日期/印花税日期
    
    /**
	 * @return the yesterday
	 */
	public double getYesterday() {
		return yesterday;
	}
	/**
	 * @param yesterday the yesterday to set
	 */
	public void setYesterday(double yesterday) {
		this.yesterday = yesterday;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return Name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		Name = name;
	}
	/**
	 * @return the code
	 */
	public String getCode() {
		return Code;
	}
	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		Code = code;
	}
	/**
	 * @return the data
	 */
	public String getData() {
		return Data;
	}
	/**
	 * @param data the data to set
	 */
	public void setData(String data) {
		Data = data;
	}
	/**
	 * @return the xg
	 */
	public int getXg() {
		return xg;
	}
	/**
	 * @param xg the xg to set
	 */
	public void setXg(int xg) {
		this.xg = xg;
	}
	/**
	 * @return the tp
	 */
	public int getTp() {
		return tp;
	}
	/**
	 * @param tp the tp to set
	 */
	public void setTp(int tp) {
		this.tp = tp;
	}
	/**
	 * @return the dq
	 */
	public int getDq() {
		return dq;
	}
	/**
	 * @param dq the dq to set
	 */
	public void setDq(int dq) {
		this.dq = dq;
	}
	/**
	 * @return the cq
	 */
	public int getCq() {
		return cq;
	}
	/**
	 * @param cq the cq to set
	 */
	public void setCq(int cq) {
		this.cq = cq;
	}
	/**
	 * @return the xq
	 */
	public int getXq() {
		return xq;
	}
	/**
	 * @param xq the xq to set
	 */
	public void setXq(int xq) {
		this.xq = xq;
	}
	/**
	 * @return the noterday
	 */
	public double getNoterday() {
		return noterday;
	}
	/**
	 * @param noterday the noterday to set
	 */
	public void setNoterday(double noterday) {
		this.noterday = noterday;
	}
	/**
	 * @return the cqData
	 */
	public String getCqData() {
		return cqData;
	}
	/**
	 * @param cqData the cqData to set
	 */
	public void setCqData(String cqData) {
		this.cqData = cqData;
	}

}
