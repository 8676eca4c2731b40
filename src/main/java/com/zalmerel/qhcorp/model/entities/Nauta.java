/*
 * Plain mutable entity holding one mail account's login, incoming and outgoing server names and
 * ports, and a timeout, stored as one row by NautaDao, which reads rows through the full
 * constructor and writes them through the getters.
 */
package com.zalmerel.qhcorp.model.entities;

public class Nauta {

	/**
	 * Null until inserted; NautaDao.updateKeyAfterInsert fills it with the generated row id.
	 */
	private Long id;

	private String userEmail;
	
	private String userPassword;
	
	private String incomingServerName;
	
	/**
	 * Boxed so a NULL column read by NautaDao stays null instead of becoming a number.
	 */
	private Integer incomingServerPort;
	
	private String outgoingServerName;
	
	private Integer outgoingServerPort;
	
	private Integer timeout;
		
	/**
	 * Defaults give id 1, so NautaDao.hasKey is true for a fresh instance; the empty email and
	 * password are bound as empty strings, not NULL, because only null fields are skipped.
	 */
	public Nauta() {
		this.id = 1L;
		this.userEmail ="";
		this.userPassword="";
		this.incomingServerName="pop.nauta.cu";
		this.incomingServerPort=110;
		this.outgoingServerName="smtp.nauta.cu";
		this.outgoingServerPort=25;
		this.timeout=30000;
	}
	
	/**
	 * NautaDao.readEntity passes columns in table order here, and any argument may be null for a
	 * NULL column.
	 */
	public Nauta(Long id, String userEmail, String userPassword,
			String incomingServerName, Integer incomingServerPort,
			String outgoingServerName, Integer outgoingServerPort,
			Integer timeout) {
		this.id = id;
		this.userEmail = userEmail;
		this.userPassword = userPassword;
		this.incomingServerName = incomingServerName;
		this.incomingServerPort = incomingServerPort;
		this.outgoingServerName = outgoingServerName;
		this.outgoingServerPort = outgoingServerPort;
		this.timeout = timeout;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getIncomingServerName() {
		return incomingServerName;
	}

	public void setIncomingServerName(String incomingServerName) {
		this.incomingServerName = incomingServerName;
	}

	public Integer getIncomingServerPort() {
		return incomingServerPort;
	}

	public void setIncomingServerPort(Integer incomingServerPort) {
		this.incomingServerPort = incomingServerPort;
	}

	public String getOutgoingServerName() {
		return outgoingServerName;
	}

	public void setOutgoingServerName(String outgoingServerName) {
		this.outgoingServerName = outgoingServerName;
	}

	public Integer getOutgoingServerPort() {
		return outgoingServerPort;
	}

	public void setOutgoingServerPort(Integer outgoingServerPort) {
		this.outgoingServerPort = outgoingServerPort;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}
	
}
