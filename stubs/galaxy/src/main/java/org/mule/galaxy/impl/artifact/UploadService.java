/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.impl.artifact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.mule.galaxy.artifact.Artifact;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.SessionFactory;

/** Stores uploaded files in the repository under /uploads, each under a new id. */
public class UploadService {

    private SessionFactory sessionFactory;

    /** Stores the stream's content and answers its id. */
    public String upload(final InputStream stream) {
        return (String) JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
            public Object doInJcr(Session session) throws IOException, RepositoryException {
                String id = UUID.randomUUID().toString();
                Node file = JcrUtil.getOrCreate(session.getRootNode(), "uploads").addNode(id, "nt:unstructured");
                file.setProperty("data", session.getValueFactory().createBinary(stream));
                session.save();
                return id;
            }
        });
    }

    /** The stored file of that id, its content read when asked for. */
    public Artifact getArtifact(final String id) {
        return new Artifact() {
            public InputStream getInputStream() throws IOException {
                byte[] data = (byte[]) JcrUtil.doInTransaction(sessionFactory, new JcrCallback() {
                    public Object doInJcr(Session session) throws IOException, RepositoryException {
                        String path = "/uploads/" + id;
                        if (!session.nodeExists(path)) {
                            return null;
                        }
                        Binary b = session.getNode(path).getProperty("data").getBinary();
                        try (InputStream in = b.getStream()) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            in.transferTo(out);
                            return out.toByteArray();
                        } finally {
                            b.dispose();
                        }
                    }
                });
                if (data == null) {
                    throw new IOException("No uploaded file " + id);
                }
                return new ByteArrayInputStream(data);
            }
        };
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }
}
