/*
 * Pairs a session with a login, both fixed at construction and only read back, with no check that
 * either is non-null.
 */
package uk.ac.wellelix.ningboport.network.model;

/**
 * A login message: the session with the login.
 */
public class XMLLoginComm {
	private XMLSession session;
	private XMLLogin login;

	public XMLLoginComm(XMLSession session, XMLLogin login) {
		this.session = session;
		this.login = login;
	}

	public XMLSession getSession() {
		return session;
	}

	public XMLLogin getLogin() {
		return login;
	}
}
