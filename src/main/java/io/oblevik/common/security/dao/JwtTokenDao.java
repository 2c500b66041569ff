/*
 * Persists JWT tokens per user and token type through Spring Data: lookup by user, by type or by
 * token value, rotation of a token string in place, and bulk deletion by expiry, by user or by
 * token. The @Query deletes and updates run as bulk JPQL statements, so entities already loaded in
 * the same persistence context do not see their changes.
 */
package io.oblevik.common.security.dao;

import io.oblevik.common.security.domain.JwtToken;
import io.oblevik.common.security.domain.TokenType;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface JwtTokenDao extends JpaRepository<JwtToken, Integer> {
    @Query("select jt from JwtToken jt where jt.user.id = :id and jt.tokenType = :type")
    public List<JwtToken> findTokens(@Param("id") int id, @Param("type") TokenType type);

    public List<JwtToken> findByTokenTypeIn(Set<TokenType> tokenTypes);

    /**
     * When the same token string is stored more than once for a type, the row with the highest id
     * is returned; the Optional is empty when nothing matches.
     */
    public Optional<JwtToken> findFirstByTokenAndTokenTypeOrderByIdDesc(String token, TokenType tokenType);

    public void deleteJwtTokensByTokenInAndTokenTypeIn(List<String> tokens, Set<TokenType> tokenType);

    @Modifying
    @Query("delete from JwtToken jt where jt.expirationDate < current_timestamp and jt.tokenType = :type")
    public int deleteExpiredTokens(@Param("type") TokenType type);

    /**
     * Rewrites only the row whose old token, type and user id all match; a return of 0 means
     * nothing matched, for example because the old token was already replaced.
     */
    @Modifying
    @Query("update JwtToken jt set jt.token = :newToken, jt.createDate = :createDate, jt.expirationDate = :expirationDate where jt.token = :oldToken and jt.tokenType = :type and jt.user.id = :userId")
    int replaceToken(@Param("userId") int userId, @Param("oldToken") String oldToken, @Param("newToken") String newToken,
            @Param("createDate") LocalDateTime createDate, @Param("expirationDate") LocalDateTime expirationDate,
            @Param("type") TokenType type);

    @Modifying
    void deleteAllByUserIdAndTokenType(int userId, TokenType tokenType);

    @Modifying
    @Query("delete from JwtToken jt where jt.user.id in :userIds and jt.tokenType = :type")
    int deleteByUserIdsAndTokenType(@Param("userIds") Collection<Integer> userIds, @Param("type") TokenType type);

    @Modifying
    @Query("delete from JwtToken jt where jt.user.id = :userId")
    int deleteAllByUserId(@Param("userId") int userId);
}
