/*
 * Defines the operations on stored JWT tokens: creating one for the current or a named user,
 * listing tokens by type, finding a token's owner, and removing tokens by id, by token string or
 * by expiry.
 */
package io.oblevik.common.security.jwt;

import io.oblevik.common.security.domain.JwtToken;
import io.oblevik.common.security.domain.TokenType;
import io.oblevik.common.security.dto.JwtTokenDto;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface JwtTokenService {

    JwtToken createJwtTokenForCurrentUser(TokenType type, LocalDateTime expirationDate);

    JwtToken createJwtToken(TokenType type, LocalDateTime expirationDate, String userLogin);

    List<JwtTokenDto> getJwtTokensForCurrentUser(TokenType type);

    List<JwtTokenDto> getAllJwtTokens(Set<TokenType> types);

    /**
     * Gives the owner's user id when a token with this string and type is stored, otherwise an
     * empty Optional.
     */
    Optional<Integer> findTokenOwnerId(String token, TokenType type);

    void removeJwtToken(int id);

    void removeJwtTokens(List<Integer> jwtTokenIds);

    void removeExpiredJwtTokens(TokenType type);

    boolean wasJwtTokenGeneratedForUser(TokenType type, int userId);

    void removeJwtTokenByTokens(List<String> tokens, Set<TokenType> types);
}
