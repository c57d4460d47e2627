package com.obnero.aws.runtime.proxy;

/**
 * The user name and password that IDM basic authentication accepts
 */
public class BasicAuthDetail {
  private final String userName;
  private final String password;

  public BasicAuthDetail(String userName, String password) {
    this.userName = userName;
    this.password = password;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }
}
