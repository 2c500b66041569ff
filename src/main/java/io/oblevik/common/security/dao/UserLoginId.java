/*
 * Pairs a login with a user id for UserManagementDao.findLoginsByRoleId.
 */
package io.oblevik.common.security.dao;

public record UserLoginId(String login, int id) {

}
