package com.talralio.plugins.errors;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Error {
  @XmlElement private long timestamp;
  @XmlElement private String description;
  @XmlElement private String stacktrace;
  @XmlElement private int repoId;
  @XmlElement private Map<String, String> data;

  public Error() {}

  public Error(int repoId, String desc, String stacktrace, Map<String, String> data) {
    this.repoId = repoId;
    timestamp = System.currentTimeMillis() / 1000;
    description = desc;
    this.stacktrace = stacktrace;
    this.data = data;
  }

  /** @return the description */
  public String getDescription() {
    return description;
  }

  /** @param description the description to set */
  public void setDescription(String description) {
    this.description = description;
  }

  /** @return the timestamp */
  public long getTimestamp() {
    return timestamp;
  }

  /** @param timestamp the timestamp to set */
  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  /** @return the repoId */
  public int getRepoId() {
    return repoId;
  }

  /** @param repoId the repoId to set */
  public void setRepoId(int repoId) {
    this.repoId = repoId;
  }

  /** @return the stacktrace */
  public String getStacktrace() {
    return stacktrace;
  }

  /** @param stacktrace the stacktrace to set */
  public void setStacktrace(String stacktrace) {
    this.stacktrace = stacktrace;
  }
}
