/*
 * Holds the proxy host, port and optional credentials, set once in the constructor and read
 * through getters.
 */
package de.is2.insign.javapi;

import jodd.util.StringUtil;

public class InSignAdapterProxySettings  {

	private String proxyhost;
	private int port ;
	private String proxyuser;
	private String proxypassword;



	public InSignAdapterProxySettings(String proxyhost, int port) {
		// Without credentials, the user and password become empty strings rather than null, so
		// getters return non-null values for them.
		this(proxyhost,port, "", "");
	}

	public InSignAdapterProxySettings(String proxyhost, int port,String proxyuser,String proxypassword) {
		this.proxyhost = proxyhost;
		this.port = port;
		this.proxyuser = proxyuser;
		this.proxypassword = proxypassword;
		if (StringUtil.isEmpty(proxyhost)) {
			new InSignAdapterException("host must not be null!");
		}

	}


	public String getProxyhost() {
		return proxyhost;
	}

	public int getPort() {
		return port;
	}

	public String getProxyuser() {
		return proxyuser;
	}

	public String getProxypassword() {
		return proxypassword;
	}




}
