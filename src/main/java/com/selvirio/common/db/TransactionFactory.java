/*
 * Supplies Spring TransactionTemplates; the database monitor asks for a read-only one with
 * getTransaction(true) on each poll.
 */
package com.selvirio.common.db;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

public interface TransactionFactory {
    TransactionTemplate getTransaction(TransactionDefinition td);
    TransactionTemplate getTransaction(int isoLevel, int propagationBehavior, boolean readOnly);
    TransactionTemplate getTransaction(boolean readOnly);
}
