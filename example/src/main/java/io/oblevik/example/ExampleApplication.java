/*
 * Spring Boot builds the context and then calls run once with the command-line arguments. run
 * first hands the application's DataSource to the external data source provider and starts the
 * user cache watcher. It then saves a right, a role holding that right, and an active user holding
 * that role, through the three management services. Order matters here: the role takes the right
 * as read back by code, and the user takes the role object just saved. Finally it authenticates
 * with the same login and password and asks JwtTokenService for a token for that login.
 */
package io.oblevik.example;

import io.oblevik.common.configuration.OblevikCommonConfiguration;
import io.oblevik.common.external.ExternalDataSourceProvider;
import io.oblevik.common.security.SystemRightService;
import io.oblevik.common.security.SystemRoleManagementService;
import io.oblevik.common.security.UserManagementService;
import io.oblevik.common.security.cache.UserCacheWatcher;
import io.oblevik.common.security.domain.TokenType;
import io.oblevik.common.security.domain.UserStatus;
import io.oblevik.common.security.dto.SystemRightDto;
import io.oblevik.common.security.dto.SystemRole;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.common.security.jwt.JwtTokenService;

import java.time.LocalDateTime;

import javax.sql.DataSource;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.authentication.configuration.EnableGlobalAuthentication;
import org.springframework.security.core.Authentication;

/**
 * Creates a right, a role and a user from the login and password given as arguments, logs in as
 * that user, prints the authorities and a runtime REST token, then exits. The authentication
 * manager is taken lazily: building it looks through every bean, this one included.
 */
@SpringBootApplication
@EnableGlobalAuthentication
@EnableScheduling
@Import(OblevikCommonConfiguration.class)
public class ExampleApplication implements CommandLineRunner {

    private final DataSource dataSource;
    private final ExternalDataSourceProvider externalDataSourceProvider;
    private final UserCacheWatcher userCacheWatcher;
    private final SystemRightService rightService;
    private final SystemRoleManagementService roleService;
    private final UserManagementService userService;
    private final AuthenticationManager authenticationManager;
    private final JwtTokenService jwtTokenService;

    public ExampleApplication(DataSource dataSource, ExternalDataSourceProvider externalDataSourceProvider,
                              UserCacheWatcher userCacheWatcher, SystemRightService rightService,
                              SystemRoleManagementService roleService, UserManagementService userService,
                              @Lazy AuthenticationManager authenticationManager, JwtTokenService jwtTokenService) {
        this.dataSource = dataSource;
        this.externalDataSourceProvider = externalDataSourceProvider;
        this.userCacheWatcher = userCacheWatcher;
        this.rightService = rightService;
        this.roleService = roleService;
        this.userService = userService;
        this.authenticationManager = authenticationManager;
        this.jwtTokenService = jwtTokenService;
    }

    public static void main(String[] args) {
        // CommandLineRunners run inside SpringApplication.run, so run below has finished by the
        // time exit closes the context; System.exit then ends the JVM with the code exit returns.
        System.exit(SpringApplication.exit(SpringApplication.run(ExampleApplication.class, args)));
    }

    @Override
    public void run(String... args) {
        // Exactly two arguments, login then password. Any other count throws before anything is
        // written, so startup fails.
        if (args.length != 2) {
            throw new IllegalArgumentException("Usage: ExampleApplication <login> <password>");
        }
        String login = args[0];
        String password = args[1];
        externalDataSourceProvider.configure(dataSource);
        // Started before the user is inserted. As the comment on SystemUserJPA.lastUpdate notes,
        // the watcher reads max(lastupdate), and the insert below moves it.
        userCacheWatcher.start();

        rightService.importRight(new SystemRightDto("EXAMPLE_RIGHT"));
        SystemRole role = new SystemRole();
        role.setCode("EXAMPLE_ROLE");
        // The role gets the right as read back after import, not the SystemRightDto built above,
        // whose id is still null.
        role.addRight(rightService.getRight("EXAMPLE_RIGHT"));
        roleService.add(role);

        SystemUser user = new SystemUser();
        user.setLogin(login);
        user.setPassword(password);
        user.setFirstName("Example");
        user.setLastName("User");
        user.setEmail(login + "@example.com");
        user.setStatus(UserStatus.ACTIVE);
        user.addRole(role);
        userService.add(user, true);

        // Uses the plain password from the arguments, so this works only once the user saved above
        // is found and its stored password matches. A failure throws out of run and fails startup.
        Authentication authentication = authenticationManager.authenticate(
                new UsernamePasswordAuthenticationToken(login, password));
        System.out.println("Authorities of " + authentication.getName() + ": " + authentication.getAuthorities());
        // Expiry is one hour from the JVM's local clock; getToken gives the token's string form,
        // which is printed below.
        String token = jwtTokenService.createJwtToken(TokenType.RUNTIME_REST_TOKEN, LocalDateTime.now().plusHours(1), login).getToken();
        System.out.println("RUNTIME_REST_TOKEN: " + token);
    }
}
