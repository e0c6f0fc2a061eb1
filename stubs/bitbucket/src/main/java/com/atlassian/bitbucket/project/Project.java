// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.project;

public class Project {
    private final int id;
    private final String key;
    private final String name;

    public Project(int id, String key, String name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public ProjectType getType() {
        return ProjectType.NORMAL;
    }

    @Override
    public String toString() {
        return "Project[" + key + "]";
    }
}
