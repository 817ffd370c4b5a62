/*
 * Stores raised alerts as JCR nodes and reads them back through XPath queries built as strings,
 * with paging and newest-first ordering where requested. Each alert node is placed under a date
 * node derived from its timestamp. When an alert with a server id is written, a reference to the
 * server node is stored as well, and the server-group query follows that reference with jcr:deref.
 * Bulk operations (delete all, delete by criteria, mark all read) run inside executeLocked
 * callbacks. Each one saves once after changing every matched node.
 */
package com.garletia.console.alert;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.QueryResult;

import org.mule.galaxy.Results;
import org.mule.galaxy.impl.jcr.JcrUtil;
import org.mule.galaxy.impl.jcr.onm.AbstractReflectionDao;
import org.springmodules.jcr.JcrCallback;

public class RaisedAlertDaoImpl extends AbstractReflectionDao<RaisedAlert> implements RaisedAlertDao {

    public RaisedAlertDaoImpl() throws Exception {
        super(RaisedAlert.class, "raisedAlerts", true);
    }

    @Override
    public Results<RaisedAlert> getRaisedAlertsSince(long time, int start, int count) {
        // Returns only unread alerts newer than the given time, so alerts marked by
        // markAllRaisedAlertsAsRead drop out of this result.
        return doQuery("//element(*, galaxy:alert)[@timestamp > " + time + " and @read = 'false']", 
        	start, count);
    }

	@Override
	public Results<RaisedAlert> getRaisedAlertsForServerGroups(final List<String> serverGroupIds, final int start, final int count) {
		// Passing null criteria means only the server-group condition, if any, is applied.
		return getRaisedAlertsForServerGroups(serverGroupIds, null, start, count);
	}

	@Override
	public Results<RaisedAlert> getRaisedAlertsForServerGroups(final List<String> serverGroupIds, Map<String, Object> criteria, final int start, final int count) {

		String query = "";
		
		if (serverGroupIds != null) {
		
			for (String id : serverGroupIds) {
				if (query.length() > 0) query += " or ";
				// single quotes are doubled so the id stays inside the XPath string literal
				query += "jcr:deref(@derefServerId, '*')/@server.groups = '" + id.replace("'", "''") + "'";
			}
		}
		
		if (criteria != null) {
			String pred = createPredicate(criteria);
				
			// The group conditions are wrapped in parentheses because XPath "and" binds tighter
			// than "or". Without them, the criteria would apply only to the last group.
			if (query.length() > 0) query = "(" + query + ") and ";
			query += pred;
		}
		
		// With no groups and no criteria the query has no predicate, so every alert is returned,
		// newest first.
		if (query.length() > 0) {
		
			return doQuery("//element(*, galaxy:alert)[" + query + "] order by @timestamp descending", start, count);

		} else {

			return doQuery("//element(*, galaxy:alert) order by @timestamp descending", start, count);

		}
	}

	@Override
    protected void persist(RaisedAlert o, Node node, Session session) throws Exception {
		final String serverId = o.getServerId();
		if(serverId!=null){
			// Only the part after the first '$' references the server node
			final int idx = serverId.indexOf('$');
			// For example, "x$srv1" stores "srv1" and "srv1" stores "srv1". The value is written
			// as a REFERENCE, so it must name an existing referenceable node.
			final String derefServerId = idx==-1?serverId:serverId.substring(idx+1);
			node.setProperty("derefServerId",derefServerId,PropertyType.REFERENCE);
			
		}
    	// The reference property is set before the superclass persist runs. Alerts with a null
    	// server id get no reference and so never match the server-group query.
    	super.persist(o, node, session);        
    }

	@Override
	public void deleteAll() {
		executeLocked(new JcrCallback() {
        	
        	public Object doInJcr(Session session) throws IOException, RepositoryException {
        		Node node = getObjectsNode(session);
        		
        		// Every child of the objects node is removed, whatever its type. The single save
        		// on the parent commits all removals together.
        		NodeIterator itr = node.getNodes();
        		
        		while (itr.hasNext()) {
        			final Node n = itr.nextNode();
        			n.remove();
        		}   
        		
        		node.save();
        		
				return null;
        	}
        });
	}

	@Override
	public void markAllRaisedAlertsAsRead() {
		executeLocked(new JcrCallback() {
        	
        	public Object doInJcr(Session session) throws IOException, RepositoryException {
				QueryResult result = 
					query("//element(*, galaxy:alert)");

				NodeIterator itr = result.getNodes();
        		
        		while (itr.hasNext()) {
        			final Node n = itr.nextNode();
        			// Read is stored as a boolean here, while getRaisedAlertsSince compares @read
        			// against the string 'false'.
        			n.setProperty("read", true);
        		}
		
        		session.save();
        		
				return null;
        	}
        });		
	}

	@Override
	public void delete(Map<String, Object> criteria) {
		
		final String query;

		// With null or empty criteria there is no predicate, so every alert node is removed.
		if (criteria != null && criteria.size() > 0) {

			String pred = createPredicate(criteria);
			
			query = "[" + pred + "]";

		} else {

			query = "";

		}

		executeLocked(new JcrCallback() {

        	public Object doInJcr(Session session) throws IOException, RepositoryException {
				QueryResult result = 
					query("//element(*, galaxy:alert)" + query);

				NodeIterator itr = result.getNodes();
        		
        		while (itr.hasNext()) {
        			final Node n = itr.nextNode();
        			n.remove();
        		}
		
        		session.save();
        		
				return null;
        	}
        });		
	}

    @Override
    protected Node getNodeForObject(Node parent, RaisedAlert t) throws RepositoryException {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(t.getTimestamp());
        // The returned node is the date-based parent chosen by JcrUtil from the alert's timestamp,
        // not the alert node itself.
        parent = JcrUtil.getDateNode(parent, date);
        
        return parent;
    }

    @Override
    protected String getNodeType() {
        return "galaxy:alert";
    }
}
