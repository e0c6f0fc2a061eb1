package com.talralio.plugins.user;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user's API token; null until one is issued, and again after the tokens are reset.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UserConfig {
    @XmlElement
    private String username;
    @XmlElement
    private String token;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
