/*
 * Stores login outcomes through LoginEventDao and reads them back by user id, each method in its
 * own transaction. Saving converts the user DTO to its persistent model with SystemUserFullMapper
 * and stamps the event with the current time.
 */
package io.oblevik.common.security;

import io.oblevik.common.security.dao.LoginEventDao;
import io.oblevik.common.security.domain.LoginEvent;
import io.oblevik.common.security.dto.SystemUser;
import io.oblevik.common.security.mapper.SystemUserFullMapper;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LoginEventServiceImpl implements LoginEventService {

    private final LoginEventDao dao;

    private final SystemUserFullMapper userMapper;

    @Autowired
    public LoginEventServiceImpl(LoginEventDao dao, SystemUserFullMapper userMapper) {
        this.dao = dao;
        this.userMapper = userMapper;
    }

    @Override
    @Transactional
    public List<LoginEvent> getLoginEvents(Integer userId) {
        // Returns whatever the DAO query yields for the id; any ordering comes from that query.
        return dao.findByUserId(userId);
    }

    @Override
    @Transactional
    public void  saveLoginEvent(SystemUser user, LoginEvent.Type result) {
        LoginEvent event = new LoginEvent();
        // Time is taken on the server at save time; callers cannot supply it.
        event.setDate(new Date());
        event.setUser(userMapper.toModel(user));
        event.setResult(result);
        dao.save(event);
    }

}
