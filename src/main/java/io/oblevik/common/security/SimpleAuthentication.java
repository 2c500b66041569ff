/*
 * Wraps an already loaded UserDetails as a Spring Security Authentication that starts out
 * authenticated. Authorities and name come from the user details, and getPrincipal returns the
 * user details object itself; credentials and details are always null.
 */
package io.oblevik.common.security;

import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public class SimpleAuthentication implements Authentication {
	
    /**
     * Set to true by the constructor; after that it can only change to false.
     */
    private boolean authenticated;
    private UserDetails userDetails;

    public SimpleAuthentication(UserDetails userDetails) {
        this.userDetails = userDetails;
        this.authenticated = true;
    }

	@Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return userDetails.getAuthorities();
    }

	@Override
    public Object getCredentials() {
        return null;
    }

	@Override
    public Object getDetails() {
        return null;
    }

    @Override
	public Object getPrincipal() {
		return userDetails;
	}

	@Override
    public boolean isAuthenticated() {
        return authenticated;
    }

	@Override
    public void setAuthenticated(boolean value) throws IllegalArgumentException {
        // Only a downgrade is accepted: true throws IllegalArgumentException, while false marks
        // the token unauthenticated for good.
        if (value) {
            throw new IllegalArgumentException();
        }
        this.authenticated = false;
    }

	@Override
    public String getName() {
        return userDetails.getUsername();
    }
}
