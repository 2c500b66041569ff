/*
 * Declares the role operations: listing, lookup by code, adding, modifying, removing by id, and
 * importing roles and role-to-right links. It also defines two unchecked exceptions that carry no
 * message or fields.
 */
package io.oblevik.common.security;

import io.oblevik.common.security.dto.SystemRole;

import java.util.List;

public interface SystemRoleManagementService {

	public List<SystemRole> getRoles();

	public SystemRole getRoleByCode(String code);

	public void add(SystemRole role);

	public void modify(SystemRole role);

	public void remove(int id);

	public void importRole(SystemRole role);

	public void importRoleRight(String roleCode, String rightCode);

	public static class SystemRoleExistsException extends RuntimeException {

		private static final long serialVersionUID = 6210659243965632435L;
	}

	public static class SystemRoleIsUsedException extends RuntimeException {

		private static final long serialVersionUID = -1832299635043879132L;
	}

}
