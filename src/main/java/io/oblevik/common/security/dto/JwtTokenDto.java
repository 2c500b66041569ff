/*
 * Carries a stored JWT token as plain data: the token string, its creation and expiry times, its
 * type and the owning user.
 */
package io.oblevik.common.security.dto;

import io.oblevik.common.security.domain.TokenType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class JwtTokenDto {
    private Integer id;
    private String token;
    private LocalDateTime createDate;
    private LocalDateTime expirationDate;
    private SystemUser user;
    private TokenType tokenType;

    /**
     * Requires user to be set, because the login is read from it with no null check.
     */
    public String getUserLogin() {
        return user.getLogin();
    }
}
