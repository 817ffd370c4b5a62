/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.launcher;

import java.io.File;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.mule.galaxy.NotFoundException;
import org.mule.galaxy.impl.security.UserManagerImpl;
import org.mule.galaxy.security.AccessControlManager;
import org.mule.galaxy.security.User;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Starts the host: a Jackrabbit repository in the work folder, the host's Spring context with the
 * plug-ins' contexts (plug-ins are installed as their beans come up), one administrator, and Jetty
 * serving the Spring beans that are JAX-RS resources or providers under /api, the Servlet beans
 * named "/..." at that path (Filter beans named "/..." filter that path), and the static files
 * found on the class path under META-INF/resources (the compiled web client, /mmc/).
 * <p>
 * Settings (system properties): galaxy.host (all interfaces), galaxy.port (8080; 0 picks a free
 * port), galaxy.work (./target/galaxy-work), galaxy.admin.username and galaxy.admin.password
 * (admin/admin), galaxy.contexts (the plug-ins' Spring contexts, comma separated,
 * classpath*:META-INF/mmc/*-context.xml). The repository stays across starts, with what the host keeps
 * in it (types, users, groups and permissions, the installed plug-ins' versions).
 */
public class Launcher {

    private static final Log LOG = LogFactory.getLog(Launcher.class);

    private final Properties settings;
    private RepositoryImpl repository;
    private GenericXmlApplicationContext context;
    private Server server;
    private ServerConnector connector;

    public Launcher(Properties settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws Exception {
        final Launcher launcher = new Launcher(System.getProperties());
        launcher.start();
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop, "galaxy-shutdown"));
        launcher.server.join();
    }

    public void start() throws Exception {
        // the JAXB of Jersey 1 cannot inject accessors into the JDK's class loaders on Java 17
        if (System.getProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize") == null) {
            System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
        }
        File work = new File(setting("galaxy.work", "target/galaxy-work")).getAbsoluteFile();
        File repositoryHome = new File(work, "repository");
        repositoryHome.mkdirs();
        System.setProperty("galaxy.work", work.getPath());
        if (System.getProperty("derby.stream.error.file") == null) {
            System.setProperty("derby.stream.error.file", new File(work, "derby.log").getPath());
        }
        repository = RepositoryImpl.create(RepositoryConfig.install(repositoryHome));

        context = new GenericXmlApplicationContext();
        context.getBeanFactory().registerSingleton("jcrRepository", repository);
        context.load("classpath:META-INF/galaxy/galaxy-host-context.xml");
        context.load(setting("galaxy.contexts", "classpath*:META-INF/mmc/*-context.xml").split("\\s*,\\s*"));
        context.refresh();

        String username = setting("galaxy.admin.username", "admin");
        UserManagerImpl userManager = context.getBean(UserManagerImpl.class);
        User admin;
        try {
            admin = userManager.getByUsername(username);
        } catch (NotFoundException e) {
            admin = new User(username);
            admin.setName("Administrator");
            admin.getGroups().add(context.getBean(AccessControlManager.class).getGroupByName("Administrators"));
            userManager.save(admin);
        }

        server = new Server();
        connector = new ServerConnector(server);
        connector.setHost(settings.getProperty("galaxy.host"));
        connector.setPort(Integer.parseInt(setting("galaxy.port", "8080")));
        server.addConnector(connector);

        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        // the web client's static files (the compiled GWT client under /mmc/), from the class path
        Resource statics = Resource.newClassPathResource("/META-INF/resources");
        if (statics != null) {
            handler.setBaseResource(statics);
            handler.setWelcomeFiles(new String[] {"index.html"});
            handler.addServlet(new ServletHolder("static", DefaultServlet.class), "/");
        }
        handler.setAttribute(GenericXmlApplicationContext.class.getName(), context);
        handler.addFilter(new FilterHolder(new SignInFilter(admin, setting("galaxy.admin.password", "admin"))), "/*", EnumSet.of(DispatcherType.REQUEST));

        DefaultResourceConfig rest = new DefaultResourceConfig();
        rest.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
        rest.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, Boolean.TRUE);
        for (String name : context.getBeanDefinitionNames()) {
            Class<?> type = context.getType(name);
            if (type == null) {
                continue;
            }
            if (AnnotationUtils.findAnnotation(type, Path.class) != null
                    || AnnotationUtils.findAnnotation(type, Provider.class) != null) {
                rest.getSingletons().add(context.getBean(name));
            }
            if (Servlet.class.isAssignableFrom(type)) {
                for (String path : context.getAliases(name)) {
                    addServlet(handler, (Servlet) context.getBean(name), path);
                }
                addServlet(handler, (Servlet) context.getBean(name), name);
            }
            if (Filter.class.isAssignableFrom(type) && name.startsWith("/")) {
                handler.addFilter(new FilterHolder((Filter) context.getBean(name)), name, EnumSet.of(DispatcherType.REQUEST));
            }
        }
        handler.addServlet(new ServletHolder("api", new ServletContainer(rest)), "/api/*");
        server.setHandler(handler);
        server.start();
        LOG.info("Galaxy host started on port " + getPort() + ", work folder " + work);
        System.out.println("Console server listening on port " + getPort() + " (REST API under /api)");
    }

    private static void addServlet(ServletContextHandler handler, Servlet servlet, String path) {
        if (path.startsWith("/")) {
            handler.addServlet(new ServletHolder(servlet), path);
        }
    }

    /** The port Jetty listens on. */
    public int getPort() {
        return connector.getLocalPort();
    }

    public GenericXmlApplicationContext getContext() {
        return context;
    }

    public void stop() {
        try {
            if (server != null) {
                server.stop();
            }
        } catch (Exception e) {
            LOG.warn("Could not stop Jetty", e);
        }
        if (context != null) {
            context.close();
        }
        if (repository != null) {
            repository.shutdown();
        }
        server = null;
        context = null;
        repository = null;
    }

    private String setting(String name, String defaultValue) {
        String value = settings.getProperty(name);
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
