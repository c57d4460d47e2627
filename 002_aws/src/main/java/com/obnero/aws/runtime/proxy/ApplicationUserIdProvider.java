package com.obnero.aws.runtime.proxy;

/**
 * Looks up, provisions and updates application users identified by a JWT principal.
 *
 */
public interface ApplicationUserIdProvider {

	/**
	 * This function should return true if a user exists
	 * 
	 * @param userName the userName of the user
	 * @return true if the user exists, false otherwise
	 */
	public boolean isUserExists(String userName);

	/**
	 * Gets the userId of the user given the username
	 * 
	 * @param userName the userName of the user
	 * @return the userId of the user
	 */
	public long getUserByName(String userName);

	/**
	 * Insert the user into the database
	 * 
	 * @param p the principal containing the user information
	 * @return the user id of the user that was created in the database
	 */
	public long provisionUser(JWTRequestFilter.JWTPrincipal p);

	/**
	 * Update the user in the database
	 * 
	 * @param p the principal containing the user information
	 * @return the user id of the user that was updated in the database
	 */
	public long updateUser(JWTRequestFilter.JWTPrincipal p);


	/**
	 * Get the roles associated with the user
	 *
	 * @param userName the user name
	 * @return the list of roles as a String array
	 */
	public String[] getRolesByUserName(String userName);
}
