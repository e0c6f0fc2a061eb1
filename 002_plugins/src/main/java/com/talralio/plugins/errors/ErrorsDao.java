/*
 * Keeps the latest 500 exceptions reported for repositories in an in-memory queue that is mirrored
 * to global plugin settings as a list of Gson JSON strings. The constructor loads the stored list
 * once. Each saveError appends to the queue and rewrites the whole stored list, and getErrors
 * filters the queue by repository id. Both public methods are synchronized on the instance.
 */
package com.talralio.plugins.errors;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.common.collect.EvictingQueue;
import com.google.gson.Gson;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class ErrorsDao {
  private static final String ERRORS_KEY = "com.talralio.bitbucket.server.plugin:errors";
  private static final int MAX_ERRORS = 500;
  private final PluginSettingsFactory pluginSettingsFactory;
  /**
   * EvictingQueue drops the oldest entry when a 501st is added, so the queue and the stored list
   * never exceed MAX_ERRORS.
   */
  private final Queue<Error> errors = EvictingQueue.create(MAX_ERRORS);

  public ErrorsDao(PluginSettingsFactory pluginSettingsFactory) {
    this.pluginSettingsFactory = pluginSettingsFactory;
    initErrors();
  }

  @SuppressWarnings("unchecked")
  private void initErrors() {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    List<String> persisted_errors = (List) settings.get(ERRORS_KEY);

    // On first use nothing is stored yet, so an empty list is written to create the key.
    if (persisted_errors == null) {
      persisted_errors = new ArrayList<String>();
      settings.put(ERRORS_KEY, persisted_errors);
    }

    Gson gson = new Gson();
    for (String pe : persisted_errors) {
      Error e = gson.fromJson(pe, Error.class);
      errors.offer(e);
    }
  }

  private void persistErrors() {
    PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
    ArrayList<String> errors_as_json = new ArrayList<String>();
    Gson gson = new Gson();
    for (Error e : errors) {
      errors_as_json.add(gson.toJson(e));
    }
    settings.put(ERRORS_KEY, errors_as_json);
  }

  public synchronized void saveError(int repoId, Exception e, Map<String, String> data) {
    System.out.println("Saving error");
    System.out.println(e);

    StringWriter result = new StringWriter();
    PrintWriter printWriter = new PrintWriter(result);
    e.printStackTrace(printWriter);

    // The description is the exception's toString, and the stacktrace is the full printStackTrace
    // text captured through the StringWriter.
    errors.add(new Error(repoId, e.toString(), result.toString(), data));
    persistErrors();
  }

  public synchronized Error[] getErrors(int repoId) {
    ArrayList<Error> errors_for_repo = new ArrayList<Error>();
    for (Error e : errors) {
      if (e.getRepoId() == repoId) {
        errors_for_repo.add(e);
      }
    }

    // Matches keep queue order, oldest first; a repository with no errors gets an empty array.
    return errors_for_repo.toArray(new Error[errors_for_repo.size()]);
  }
}
