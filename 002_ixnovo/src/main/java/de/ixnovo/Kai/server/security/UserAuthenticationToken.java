package de.ixnovo.Kai.server.security;

import de.ixnovo.Kai.pojo.User;
import de.ixnovo.spring.PojoHelper;

import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.CredentialsContainer;
import org.springframework.security.core.GrantedAuthority;

public class UserAuthenticationToken implements Authentication, CredentialsContainer {

    private User user;

    public UserAuthenticationToken(User user) {
        this.user = (User) PojoHelper.createPojoClone(user);
    }

    @Override
    public String getName() {
        return user.getUserid();
    }

    @Override
    public void eraseCredentials() {
        user = null;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return null;
    }

    @Override
    public Object getCredentials() {
        return user.getPasswd();
    }

    @Override
    public Object getDetails() {
        return user;
    }

    @Override
    public Object getPrincipal() {
        return user;
    }

    @Override
    public boolean isAuthenticated() {
        return user!=null;
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
    }
}
