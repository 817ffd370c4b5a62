/*
 * Keeps raised alerts in an in-memory list behind a read-write lock, so checking and copying can
 * run concurrently while adding and clearing are exclusive. Readers always get a copy, never the
 * live list, and getAndClear takes the whole list and empties it under one write lock, so no alert
 * added in between is lost or returned twice.
 */
package com.garletia.common.agent.alert;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AlertServiceImpl implements AlertService {

    protected ReadWriteLock alertsLock = new ReentrantReadWriteLock();
    protected List<AlertInfo> alerts = new ArrayList<AlertInfo>();

    @Override
    public boolean isAlertRaised() throws Exception {
        try {
            alertsLock.readLock().lock();
            return !alerts.isEmpty();
        } finally {
            alertsLock.readLock().unlock();
        }
    }

    @Override
    public void addAlert(AlertInfo alert) {
        try {
            alertsLock.writeLock().lock();
            alerts.add(alert);
        } finally {
            alertsLock.writeLock().unlock();
        }
    }

    public List<AlertInfo> getAlerts() {
        try {
            alertsLock.readLock().lock();
            // A copy is returned so callers can iterate it after the lock is released without
            // seeing later changes.
            return new ArrayList<AlertInfo>(alerts);
        } finally {
            alertsLock.readLock().unlock();
        }
    }

    public List<AlertInfo> getAndClear() {
        try {
            alertsLock.writeLock().lock();
            // Copy and clear happen under the same write lock, so an alert added concurrently
            // lands either in this result or in the next call's.
            List<AlertInfo> results = new ArrayList<AlertInfo>(alerts);
            alerts.clear();
            return results;
        } finally {
            alertsLock.writeLock().unlock();
        }
    }

    public void clearAlerts() {
        try {
            alertsLock.writeLock().lock();
            alerts.clear();
        } finally {
            alertsLock.writeLock().unlock();
        }
    }
}
