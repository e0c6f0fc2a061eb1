// Stand-in for the Bitbucket Server host: it does Bitbucket's part for the plug-in and no more.
// It reads the plug-in's atlassian-plugin.xml, creates its components with the in-memory services
// (constructor injection by type), serves its REST resources under /rest/<path>/<version> with
// Jersey in Jetty, authenticates each request (the plug-in's auth handler when X-BB-Auth-Token is
// sent, else HTTP Basic), answers /scm/<proj>/<repo>.git, and hands host events read on standard
// input, one a line, to the repository hook and the event listeners:
//   push PROJ/repo <ref> <fromHash> <toHash> [<author email> [<message>]]
//   pr opened|updated|declined|approved|reopened PROJ/repo <id>
package bitbucket.host;

import com.atlassian.bitbucket.auth.AuthenticationException;
import com.atlassian.bitbucket.auth.HttpAuthenticationContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationHandler;
import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.commit.CommitService;
import com.atlassian.bitbucket.event.pull.PullRequestDeclinedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestOpenedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestParticipantApprovedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestReopenedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestUpdatedEvent;
import com.atlassian.bitbucket.hook.repository.AsyncPostReceiveRepositoryHook;
import com.atlassian.bitbucket.hook.repository.RepositoryHookContext;
import com.atlassian.bitbucket.hook.repository.RepositoryHookService;
import com.atlassian.bitbucket.i18n.I18nService;
import com.atlassian.bitbucket.project.PersonalProject;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestParticipant;
import com.atlassian.bitbucket.pull.PullRequestRef;
import com.atlassian.bitbucket.pull.PullRequestState;
import com.atlassian.bitbucket.repository.RefChange;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.setting.Settings;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.Person;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.event.api.EventListener;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BitbucketHost {
    private final Server server = new Server();
    private final List<Object> components = new ArrayList<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final List<Repository> repositories = new ArrayList<>();
    private final Map<String, PullRequest> pullRequests = new HashMap<>();
    private final UserService userService;
    private final CommitService commitService = new CommitService();
    private final RepositoryHookService hookService = new RepositoryHookService();
    private final List<Object> listeners = new ArrayList<>();
    private final String baseUrl;
    private AsyncPostReceiveRepositoryHook hook;
    private String hookKey;
    private HttpAuthenticationHandler authHandler;

    /** Starts the host on the port (0 for any free one) with its own users, projects and repositories. */
    public BitbucketHost(int port) throws Exception {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        connector.open();
        server.addConnector(connector);
        baseUrl = "http://localhost:" + connector.getLocalPort();

        ApplicationUser admin = new ApplicationUser(1, "admin", "Administrator", "admin@example.com", true);
        ApplicationUser alice = new ApplicationUser(2, "alice", "Alice Example", "alice@example.com", false);
        passwords.put("admin", "admin");
        passwords.put("alice", "alice");
        userService = new UserService(Arrays.asList(admin, alice));
        Project proj = new Project(1, "PROJ", "Project");
        Project ops = new Project(2, "OPS", "Operations");
        Project personal = new PersonalProject(3, alice);
        Repository repo = new Repository(1, "repo", proj, null);
        repositories.addAll(Arrays.asList(repo, new Repository(2, "website", proj, null),
                new Repository(3, "deploy", ops, null), new Repository(4, "repo", personal, repo)));

        components.addAll(Arrays.asList(userService, commitService, hookService, new PluginSettingsFactory(),
                new TransactionTemplate(), new UserManager(userService), new SecurityService(),
                new ProjectService(Arrays.asList(proj, ops, personal)),
                new RepositoryService(repositories, URI.create(baseUrl)), new ApplicationProperties(URI.create(baseUrl))));
        loadPlugin();
        server.start();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** The component of the type, created on first use from its constructor's parameter types. */
    @SuppressWarnings("unchecked")
    public <T> T component(Class<T> type) throws Exception {
        for (Object component : components) {
            if (type.isInstance(component)) return (T) component;
        }
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            args[i] = component(constructor.getParameterTypes()[i]);
        }
        T component = (T) constructor.newInstance(args);
        components.add(component);
        return component;
    }

    private void loadPlugin() throws Exception {
        Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        Element i18n = (Element) plugin.getElementsByTagName("resource").item(0);
        components.add(new I18nService(ResourceBundle.getBundle(i18n.getAttribute("location"))));

        Element hookModule = (Element) plugin.getElementsByTagName("repository-hook").item(0);
        hookKey = plugin.getAttribute("key") + ":" + hookModule.getAttribute("key");
        hook = (AsyncPostReceiveRepositoryHook) component(Class.forName(hookModule.getAttribute("class")));
        authHandler = (HttpAuthenticationHandler) component(Class.forName(
                ((Element) plugin.getElementsByTagName("http-auth-handler").item(0)).getAttribute("class")));
        NodeList componentModules = plugin.getElementsByTagName("component");
        for (int i = 0; i < componentModules.getLength(); i++) {
            listeners.add(component(Class.forName(((Element) componentModules.item(i)).getAttribute("class"))));
        }

        Element rest = (Element) plugin.getElementsByTagName("rest").item(0);
        ResourceConfig scanned = new ResourceConfig().packages(rest.getElementsByTagName("package").item(0).getTextContent());
        ResourceConfig resources = new ResourceConfig().register(JacksonFeature.class);
        for (Class<?> type : scanned.getClasses()) {
            if (type.isAnnotationPresent(Path.class)) resources.register(component(type));
        }

        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(new FilterHolder(new AuthenticationFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new ServletContainer(resources)),
                "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        context.addServlet(new ServletHolder(new ScmServlet()), "/scm/*");
        server.setHandler(context);
    }

    /** Hands one host event line to the plug-in; returns what was done, for the console. */
    public String handle(String line) throws Exception {
        String[] words = line.trim().split("\\s+", 7);
        if (words[0].equals("push") && words.length >= 5) {
            Repository repo = repository(words[1]);
            if (words.length >= 6) {
                ApplicationUser author = userService.findUserByNameOrEmail(words[5]);
                commitService.addCommit(repo.getId(), new Commit(words[4], new Person(author == null ? words[5] : author.getName(), words[5]),
                        words.length == 7 ? words[6] : "", new Date()));
            }
            if (!hookService.getByKey(repo, hookKey).isEnabled()) return "hook not enabled for " + repo;
            // Here the hook always gets an empty Settings, whereas Bitbucket passes the settings
            // saved for the hook on that repository.
            hook.postReceive(new RepositoryHookContext(repo, new Settings()),
                    Collections.singletonList(new RefChange(words[2], words[3], words[4])));
            return "push on " + repo + " handed to the hook";
        }
        if (words[0].equals("pr") && words.length == 4) {
            Repository repo = repository(words[2]);
            // A pull request is made by the first event that names its id, always authored by
            // alice and always from refs/heads/feature-<id> into refs/heads/main. In Bitbucket a
            // pull request exists only once a user opens it, with its own author and refs.
            PullRequest pr = pullRequests.computeIfAbsent(repo.getId() + ":" + words[3], key -> new PullRequest(
                    Long.parseLong(words[3]), "Pull request " + words[3], new PullRequestParticipant(userService.getUserByName("alice")),
                    new PullRequestRef("refs/heads/feature-" + words[3], repo), new PullRequestRef("refs/heads/main", repo)));
            Object event;
            switch (words[1]) {
                case "opened": event = new PullRequestOpenedEvent(pr); break;
                case "updated": event = new PullRequestUpdatedEvent(pr, pr.getToRef()); break;
                case "declined": pr.setState(PullRequestState.DECLINED); event = new PullRequestDeclinedEvent(pr); break;
                case "approved": event = new PullRequestParticipantApprovedEvent(pr); break;
                case "reopened": pr.setState(PullRequestState.OPEN); event = new PullRequestReopenedEvent(pr); break;
                default: return "unknown pull request action: " + words[1];
            }
            for (Object listener : listeners) {
                for (Method method : listener.getClass().getMethods()) {
                    if (method.isAnnotationPresent(EventListener.class) && method.getParameterTypes()[0].isInstance(event)) {
                        method.invoke(listener, event);
                    }
                }
            }
            return event.getClass().getSimpleName() + " on " + repo + " handed to the listeners";
        }
        return "unknown event: " + line;
    }

    private Repository repository(String path) {
        for (Repository repo : repositories) {
            if (path.equalsIgnoreCase(repo.getProject().getKey() + "/" + repo.getSlug())) return repo;
        }
        throw new IllegalArgumentException("No repository " + path);
    }

    public static void main(String[] args) throws Exception {
        BitbucketHost host = new BitbucketHost(Integer.getInteger("bitbucket.port", 7990));
        System.out.println("Bitbucket stand-in at " + host.getBaseUrl() + "; events on standard input");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            try {
                System.out.println(host.handle(line));
            } catch (Exception e) {
                System.out.println("event failed: " + e);
            }
        }
        host.stop();
    }

    /** Sets the request's user: the plug-in's handler for a token, else HTTP Basic, else none. */
    private class AuthenticationFilter implements Filter {
        public void init(FilterConfig config) {
        }

        public void destroy() {
        }

        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws java.io.IOException, javax.servlet.ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            HttpServletResponse response = (HttpServletResponse) res;
            ApplicationUser user = null;
            try {
                if (request.getHeader("X-BB-Auth-Token") != null) {
                    user = authHandler.authenticate(new HttpAuthenticationContext(request));
                }
            } catch (AuthenticationException e) {
                response.sendError(401, e.getMessage());
                return;
            }
            String basic = request.getHeader("Authorization");
            if (user == null && basic != null && basic.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                // Basic credentials are checked against the fixed passwords map, where each
                // password is the username, rather than against Bitbucket's user directories.
                if (credentials.length != 2 || !credentials[1].equals(passwords.get(credentials[0]))) {
                    response.sendError(401, "Wrong username or password");
                    return;
                }
                user = userService.getUserByName(credentials[0]);
            }
            SecurityService.setCurrentUser(user);
            try {
                chain.doFilter(req, res);
            } finally {
                SecurityService.setCurrentUser(null);
            }
        }
    }

    /** /scm/<proj>/<repo>.git: 200 to an authenticated user, 401 otherwise. */
    private static class ScmServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
            if (SecurityService.currentUser() == null) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"Bitbucket\"");
                response.sendError(401);
            } else {
                response.setContentType("text/plain");
                response.getWriter().println("ok");
            }
        }
    }
}
