package de.ixnovo.Kai.server.aspects;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.halloServer.AbstractSql;

import java.sql.SQLException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

/**
 * Klammert Methoden mit @de.ixnovo.Annotations.Transactional in eine Transaktion auf der
 * Datenbankverbindung des Threads: Beginn vor dem Aufruf, Commit nach Erfolg, Rollback bei einer
 * Exception. Geschachtelte Aufrufe laufen in der Transaktion des äußersten.
 */
@Aspect
@Order(value = 0)
@Configuration
public class TransactionalAspect {

    @Autowired
    private KaiSQLBean sqlBean;

    @Around("@annotation(de.ixnovo.Annotations.Transactional)")
    public Object doTransaction(ProceedingJoinPoint pjp) throws Throwable {
        AbstractSql sql = sqlBean.get();
        sql.beginTransaction();
        Object result;
        try {
            result = pjp.proceed();
        } catch (Throwable t) {
            try {
                // A failing rollback is only logged, so the original throwable still reaches the
                // caller.
                sql.rollback();
            } catch (SQLException e) {
                B2Protocol.getInstance().error(e);
            }
            throw t;
        }
        try {
            // A commit failure is rethrown unchecked, even though the method itself completed.
            sql.commit();
        } catch (SQLException e) {
            throw new SQLRuntimeException(e);
        }
        return result;
    }

}
