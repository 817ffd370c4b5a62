/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.impl.jcr;

import java.io.IOException;
import java.util.Calendar;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;
import org.springmodules.jcr.SessionFactoryUtils;
import org.springmodules.jcr.SessionHolder;

public final class JcrUtil {

    private JcrUtil() {
    }

    /**
     * Runs the callback in one JCR session bound to the thread, so that the JcrTemplates and DAOs called
     * inside it share the session; saves the session at the end. Inside another such call, joins it.
     * Repository failures come out as JcrSystemException, I/O failures as RuntimeException.
     */
    public static Object doInTransaction(SessionFactory sessionFactory, JcrCallback callback) {
        SessionHolder bound = (SessionHolder) TransactionSynchronizationManager.getResource(sessionFactory);
        try {
            if (bound != null) {
                return callback.doInJcr(bound.getSession());
            }
            Session session = sessionFactory.getSession();
            TransactionSynchronizationManager.bindResource(sessionFactory, new SessionHolder(session));
            try {
                Object result = callback.doInJcr(session);
                session.save();
                return result;
            } finally {
                TransactionSynchronizationManager.unbindResource(sessionFactory);
                session.logout();
            }
        } catch (RepositoryException e) {
            throw SessionFactoryUtils.translateException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The child node of that name, added (unstructured) when missing. */
    public static Node getOrCreate(Node parent, String name) throws RepositoryException {
        if (parent.hasNode(name)) {
            return parent.getNode(name);
        }
        return parent.addNode(name, "nt:unstructured");
    }

    /** The node parent/year/month/day of the date, made when missing. */
    public static Node getDateNode(Node parent, Calendar date) throws RepositoryException {
        Node year = getOrCreate(parent, String.valueOf(date.get(Calendar.YEAR)));
        Node month = getOrCreate(year, String.valueOf(date.get(Calendar.MONTH) + 1));
        return getOrCreate(month, String.valueOf(date.get(Calendar.DAY_OF_MONTH)));
    }

    /** The node of that identifier, or null when there is none or the id is not a node identifier at all. */
    public static Node getNodeByIdentifier(Session session, String id) throws RepositoryException {
        if (id == null) {
            return null;
        }
        try {
            return session.getNodeByIdentifier(id);
        } catch (ItemNotFoundException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        } catch (RepositoryException e) {
            // Jackrabbit reports an id that is no node id ("invalid identifier") this way
            if (e.getCause() instanceof IllegalArgumentException) {
                return null;
            }
            throw e;
        }
    }
}
