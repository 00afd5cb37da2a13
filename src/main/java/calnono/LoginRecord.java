/*
 * Holds one login entry that LoginLog.parseLoginLog fills through the setters; the getters and
 * toString only read the fields back.
 */
package calnono;

/**
 * Login record
 */
public class LoginRecord {
	private String zjh;
	/**
	 * Milliseconds: parseLoginLog multiplies the logged seconds by 1000, so 1200 becomes 1200000.
	 */
	private long loginTime;
	private String ipaddr;
	/**
	 * Base64-decoded text, or the raw field when decoding throws.
	 */
	private String appName;
	/**
	 * True whenever the record's fourth field is anything but "0".
	 */
	private boolean failed;

	public void setZjh(String zjh) {
		this.zjh = zjh;
	}

	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}

	public void setIpaddr(String ipaddr) {
		this.ipaddr = ipaddr;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public String getZjh() {
		return zjh;
	}

	public long getLoginTime() {
		return loginTime;
	}

	public String getIpaddr() {
		return ipaddr;
	}

	public String getAppName() {
		return appName;
	}

	public boolean isFailed() {
		return failed;
	}

	@Override
	public String toString() {
		return new StringBuffer(60).append("ZJH=").append(zjh).append(", TIME=")
				.append(loginTime).append(", IP=").append(ipaddr).append(
						", APP=").append(appName).append(", FAILED=").append(failed)
				.toString();
	}
}
