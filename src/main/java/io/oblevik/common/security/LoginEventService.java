/*
 * Records a login outcome for a user and lists the recorded login events for a user id.
 */
package io.oblevik.common.security;

import io.oblevik.common.security.domain.LoginEvent;
import io.oblevik.common.security.dto.SystemUser;

import java.util.List;

public interface LoginEventService {

    void  saveLoginEvent(SystemUser user, LoginEvent.Type result) ;

    List<LoginEvent> getLoginEvents(Integer userId);

}
