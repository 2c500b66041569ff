/*
 * Creates, lists and removes stored JWT tokens by linking the user lookup, the token generator and
 * the token DAO. Each creation resolves the user by login, has JwtTokenGenerator build the unsaved
 * entity and then saves it. The current user comes from LoginHelper. Read results go out as DTOs
 * through JwtTokenMapper.
 */
package io.oblevik.common.security.jwt;

import io.oblevik.common.security.dao.JwtTokenDao;
import io.oblevik.common.security.dao.UserManagementDao;
import io.oblevik.common.security.domain.JwtToken;
import io.oblevik.common.security.domain.SystemUserJPA;
import io.oblevik.common.security.domain.TokenType;
import io.oblevik.common.security.dto.JwtTokenDto;
import io.oblevik.common.security.mapper.JwtTokenMapper;
import io.oblevik.common.utils.LoginHelper;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@AllArgsConstructor
public class JwtTokenServiceImpl implements JwtTokenService {

    private final JwtTokenDao jwtTokenDao;
    private final JwtTokenMapper jwtTokenMapper;
    private final UserManagementDao userManagementDao;
    private final JwtTokenGenerator jwtTokenGenerator;

    /**
     * Runs in its own transaction, so the user lookup and the save commit together.
     */
    @Transactional
    @Override
    public JwtToken createJwtTokenForCurrentUser(TokenType type, LocalDateTime expirationDate) {
        String currentUserName = LoginHelper.getCurrentUserName();
        return generateJwtToken(type, expirationDate, currentUserName);
    }

    @Transactional
    @Override
    public JwtToken createJwtToken(TokenType type, LocalDateTime expirationDate, String userLogin) {
        return generateJwtToken(type, expirationDate, userLogin);
    }

    private JwtToken generateJwtToken(TokenType type, LocalDateTime expirationDate, String userLogin) {
        log.debug("start generating JWT token for user: {}", userLogin);
        // The login is passed on unchanged, so what happens for an unknown login depends on the
        // DAO and on the generator's use of the user.
        var user = userManagementDao.findByLogin(userLogin);
        var jwtToken = jwtTokenGenerator.generateJwtToken(type, user, expirationDate);
        // The saved instance returned by the DAO replaces the local one, so the caller gets the
        // entity holding its stored id.
        jwtToken = jwtTokenDao.save(jwtToken);
        log.debug("end generating JWT token");
        return jwtToken;
    }

    @Transactional
    @Override
    public List<JwtTokenDto> getJwtTokensForCurrentUser(TokenType type) {
        String currentUserName = LoginHelper.getCurrentUserName();
        var currentUser = userManagementDao.findByLogin(currentUserName);
        var tokensByUser = jwtTokenDao.findTokens(currentUser.getId(), type);
        return tokensByUser.stream()
                .map(jwtTokenMapper::toDto)
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    @Override
    public List<JwtTokenDto> getAllJwtTokens(Set<TokenType> types) {
        return jwtTokenDao.findByTokenTypeIn(types).stream()
                .map(jwtTokenMapper::toDto)
                .toList();
    }

    @Transactional(readOnly = true)
    @Override
    public Optional<Integer> findTokenOwnerId(String token, TokenType type) {
        // When several stored rows share the same token and type, the one with the highest id
        // decides the owner.
        return jwtTokenDao.findFirstByTokenAndTokenTypeOrderByIdDesc(token, type)
                .map(JwtToken::getUser)
                .map(SystemUserJPA::getId);
    }

    @Transactional
    @Override
    public void removeJwtToken(int id) {
        log.debug("Removing JWT token with id: {}", id);
        jwtTokenDao.deleteById(id);
        log.debug("JWT token removed");
    }

    @Transactional
    @Override
    public void removeJwtTokens(List<Integer> jwtTokenIds) {
        log.debug("Removing JWT tokens");
        jwtTokenIds.forEach(jwtTokenDao::deleteById);
        log.debug("JWT tokens removed");
    }

    @Transactional
    @Override
    public void removeExpiredJwtTokens(TokenType type) {
        log.debug("Removing expired {} JWT tokens", type);
        // The DAO reports how many rows it removed, and that count is only logged.
        int deletedElementsCount = jwtTokenDao.deleteExpiredTokens(type);
        log.debug("{} JWT tokens removed: {}", type, deletedElementsCount);
    }

    @Override
    public boolean wasJwtTokenGeneratedForUser(TokenType type, int userId) {
        return CollectionUtils.isNotEmpty(jwtTokenDao.findTokens(userId, type));
    }

    @Transactional
    @Override
    public void removeJwtTokenByTokens(List<String> tokens, Set<TokenType> types) {
        jwtTokenDao.deleteJwtTokensByTokenInAndTokenTypeIn(tokens, types);
    }
}
