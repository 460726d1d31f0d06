/*
 * Fluent builder for ActionInfo: each setter stores one value and returns this so calls chain, and
 * build passes the builder to ActionInfo's constructor, which reads these package-visible fields
 * directly.
 */
package com.welvilio.action;

class ActionInfoBuilder {

	/**
	 * Unset strings stay null and duration stays 0.
	 */
	String name;
	String detail;
	String tag;
	String target;
	long duration;

	public ActionInfoBuilder () {
	}

	public ActionInfoBuilder setName (String name) {
		this.name = name;
		return this;
	}

	public ActionInfoBuilder setDetail (String detail) {
		this.detail = detail;
		return this;
	}

	public ActionInfoBuilder setTag (String tag) {
		this.tag = tag;
		return this;
	}

	public ActionInfoBuilder setDuration (long duration) {
		this.duration = duration;
		return this;
	}

	public ActionInfoBuilder setTarget (String target) {
		this.target = target;
		return this;
	}

	public ActionInfo build () {
		return new ActionInfo(this);
	}

}
