/*
 * Holds the whitelist settings as a JAXB-bound bean, so one object can be stored by the DAO and
 * turned into or read from JSON by the REST resource.
 */
package com.talralio.plugins.whitelist;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class WhitelistConfig {
    /**
     * Null until set; when nothing is stored, the DAO's defaults replace null with true.
     */
    @XmlElement
    private Boolean whitelistAllRepos;

    @XmlElement
    private String[] projectWhitelist;

    @XmlElement
    private String[] repoWhitelist;

    public Boolean getWhitelistAllRepos() {
        return whitelistAllRepos;
    }

    public void setWhitelistAllRepos(Boolean whitelistAllRepos) {
        // A null argument is ignored, so the current value is kept rather than cleared.
        if (whitelistAllRepos != null) {
            this.whitelistAllRepos = whitelistAllRepos;
        }
    }

    public String[] getProjectWhitelist() {
        return projectWhitelist;
    }

    public void setProjectWhitelist(String[] projectWhitelist) {
        this.projectWhitelist = projectWhitelist;
    }

    public String[] getRepoWhitelist() {
        return repoWhitelist;
    }

    public void setRepoWhitelist(String[] repoWhitelist) {
        this.repoWhitelist = repoWhitelist;
    }
}
