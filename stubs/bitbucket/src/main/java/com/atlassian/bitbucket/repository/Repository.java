// Stand-in for Bitbucket Server's API: only what 002_plugins calls.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.project.Project;

public class Repository {
    private final int id;
    private final String slug;
    private final String name;
    private final Project project;
    private final Repository origin;

    public Repository(int id, String slug, Project project, Repository origin) {
        this.id = id;
        this.slug = slug;
        // Name always equals the slug here; in Bitbucket Server they are separate fields.
        this.name = slug;
        this.project = project;
        this.origin = origin;
    }

    public int getId() {
        return id;
    }

    public String getSlug() {
        return slug;
    }

    public String getName() {
        return name;
    }

    public Project getProject() {
        return project;
    }

    public Repository getOrigin() {
        return origin;
    }

    public boolean isFork() {
        return origin != null;
    }

    @Override
    public String toString() {
        return "Repository[" + project.getKey() + "/" + slug + "]";
    }
}
