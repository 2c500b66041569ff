/*
 * Immutable holder of four account status flags, with Lombok generating the constructor in
 * declared field order plus getters, equals, hashCode and toString.
 */
package io.oblevik.common.security;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@EqualsAndHashCode
@ToString
public final class UserDetailsAdditionalHolder {

	@Getter
	private final boolean accountNonExpired;
	@Getter
	private final boolean accountNonLocked;
	@Getter
	private final boolean credentialsNonExpired;
	@Getter
	private final boolean enabled;

}
