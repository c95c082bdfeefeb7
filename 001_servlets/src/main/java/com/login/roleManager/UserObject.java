/*
 * An immutable pair of user id and business date, fixed by the constructor and exposed only
 * through getters.
 */
package com.login.roleManager;

/** The signed-in user that the sign-in stores in the session as "userobject". */
public class UserObject {

	private final String userId;
	private final String businessdate;

	public UserObject(String userId, String businessdate) {
		this.userId = userId;
		this.businessdate = businessdate;
	}

	public String getUserId() {
		return userId;
	}

	public String getBusinessdate() {
		return businessdate;
	}
}
