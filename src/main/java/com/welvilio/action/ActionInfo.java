/*
 * Record of one user action, filled only from an ActionInfoBuilder and rendered by toString as the
 * name, an optional bracketed target, detail and tag group, then the duration in parentheses.
 */
package com.welvilio.action;

/**
 * <strong>功能说明:</strong>用户操作信息记录<br>
 */
final class ActionInfo {

	private String name;
	private String detail;
	private String tag;
	private String target;
	private long duration;

	/**
	 * Copies the builder's current values, so later builder changes do not reach this object.
	 */
	ActionInfo (ActionInfoBuilder builder) {
		this.name = builder.name;
		this.detail = builder.detail;
		this.tag = builder.tag;
		this.target = builder.target;
		this.duration = builder.duration;
	}

	public final String toString () {
		StringBuffer sb = new StringBuffer();

		sb.append(name);

		boolean hasBracket = false;
		if(null != target){
			sb.append("(");
			sb.append(target);
			sb.append(",");
			hasBracket = true;
		}
		if(null != detail){
			sb.append(detail);
		}
		if(null != tag){
			sb.append("#");
			sb.append(tag);
		}
		// The closing bracket is written only when a target opened one, so a detail or tag without
		// a target follows the name directly.
		if(hasBracket){
			sb.append(")");
		}

		// For name onClicked, target OK, detail 0x1f, tag btn and duration 1500 the result is
		// onClicked(OK,0x1f#btn)(1500); with only a name it is name(1500), and a null name prints
		// as null.
		sb.append("(").append(duration).append(")");

		return sb.toString();

	}

}
