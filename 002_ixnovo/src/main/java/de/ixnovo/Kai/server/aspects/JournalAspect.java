/*
 * Intercepts methods under the services package tree that carry Journal and writes one journal
 * entry per outermost call on a thread; nested annotated calls run without journaling. For the
 * outermost call it looks for a public method on the journal service whose name is the annotated
 * method's name or the annotation's methodName, and whose parameters are the call's parameters,
 * then the result type unless void, then a String message. If no such method exists, defaultLog
 * writes a generic entry. If the call throws, an entry with return code 99 is written and the
 * exception is rethrown.
 */
package de.ixnovo.Kai.server.aspects;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Id;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.annotations.Journal;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

/**
 * An order of 1 gives this aspect precedence over aspects with a higher order value, so its around
 * advice wraps theirs.
 */
@Aspect
@Order(value = 1)
@Configuration
public class JournalAspect {

    /**
     * Serves as the source of the journal service for the reflective lookup, for its invocation
     * and for defaultLog.
     */
    @Autowired
    private ServiceProvider serviceProvider;

    /**
     * Zählt die verschachtelten Aufrufe je Thread.
     * Nur der äußerste Aufruf wird journalisiert.
     */
    private ThreadLocal<Integer> journalCount = new ThreadLocal<>();

    @Around("execution(* de.ixnovo.Kai.server.services..*(..)) && @annotation(de.ixnovo.Kai.server.annotations.Journal)")
    public Object doJournal(ProceedingJoinPoint pjp) throws Throwable {
        Object result = null;

        try {
            // A null counter means no journaled call is active on this thread, so this call is
            // outermost. The counter is set before anything that can throw so that the finally
            // block always has a value to decrement.
            if (journalCount.get() == null) {
                journalCount.set(1);

                String methodName = pjp.getSignature().getName();
                MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
                Journal journal = methodSignature.getMethod().getAnnotation(Journal.class);

                // Parameter types are kept in declaration order. For example, save(Mandant, Foo)
                // returning Id leads to a lookup of save(Mandant, Foo, Id, String).
                List<Class<?>> paramClassList = new ArrayList<>();
                for (Class<?> c : methodSignature.getParameterTypes()) {
                    paramClassList.add(c);
                }

                // returnType an Signatur der Journal-Methode anhängen
                Class<?> returnType = journal.returnType() != Void.class ? journal.returnType() : (methodSignature.getReturnType() == void.class ? Void.class : methodSignature.getReturnType());
                // An explicit returnType in the annotation wins, otherwise the declared return
                // type is used; a void method maps to Void, and Void means no result parameter.
                if (returnType != null && returnType != Void.class) {
                    paramClassList.add(returnType);
                }

                // The message is always the last parameter, even when the annotation has no msg;
                // in that case null is passed.
                paramClassList.add(String.class); // msg

                Method method = null;
                // Name der aufzurufenden Methode in der JournalService-Impl-Klasse bestimmen
                String journalMethodName = journal.methodName().isEmpty() ? methodName : journal.methodName();
                // getMethod matches only public methods with exactly these parameter types, so a
                // journal method declaring a supertype parameter is not found and the default
                // entry is used.
                try {
                    method = serviceProvider.getJournalService().getClass().getMethod(journalMethodName, paramClassList.toArray(new Class[0]));
                } catch (NoSuchMethodException e) {
                    // Wenn diese Methode nicht vorhanden ist, wird die Default-Methode aufgerufen.
                    B2Protocol.getInstance().fine("Journal-Methode " + journalMethodName + " nicht vorhanden.");
                } catch (Throwable t) {
                    // Any lookup failure leaves method null, which selects defaultLog after the
                    // call.
                    B2Protocol.getInstance().severe("Fehler in Journal-Methode " + journalMethodName + ": " + t.getMessage());
                    B2Protocol.getInstance().error(t); // Immerhin Fehler melden
                }


                // Parameter + result zusammenstellen
                List<Object> paramList = new ArrayList<>(Arrays.asList(pjp.getArgs()));

                // Sollte der Aufruf der Methode nicht durchgehen...
                try {
                    // Aufruf durchführen
                    result = pjp.proceed();

                    // Appending here keeps paramList aligned with paramClassList, where the result
                    // type sits before the String.
                    if (returnType != null && returnType != Void.class) {
                        paramList.add(result);
                    }

                    String msg = null;
                    // hat die Annotation eine Journal-Message?
                    if (!journal.msg().isEmpty()) {
                        // The expression is evaluated only when there is a result, with the result
                        // as root object; the read-only data binding context limits it to reading
                        // properties. For example, msg "name" yields result.getName(). A failing
                        // expression leaves msg null. For void methods msg is used literally.
                        if (returnType != null && returnType != Void.class) {
                            try {
                                ExpressionParser expressionParser = new SpelExpressionParser();
                                EvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().build();
                                Expression expression = expressionParser.parseExpression(journal.msg());
                                msg = String.valueOf(expression.getValue(context, result));
                            } catch (Exception e) {
                                B2Protocol.getInstance().severe("Fehler bei Auswertung der Journal-Message: " + e.getMessage());
                                B2Protocol.getInstance().error(e); // Immerhin Fehler melden
                            }
                        } else {
                            msg = journal.msg();
                        }
                    }
                    paramList.add(msg);

                    try {
                        // hat die serviceimpl eine passende Methode gefunden?
                        if (method == null) {
                            // The fallback passes the result only when it is an Id, and return
                            // code 0 for success.
                            defaultLog(paramList, journal.tac(),
                                    journal.opc(),
                                    result instanceof Id ? (Id) result : null,
                                    0,
                                    msg);
                        } else {
                            // Exceptions from the journal call are logged and swallowed, so
                            // journaling never changes the outcome of the business call.
                            method.invoke(serviceProvider.getJournalService(), paramList.toArray());
                        }
                    } catch (Exception e) {
                        B2Protocol.getInstance().severe("Fehler bei Aufruf der Journal-Methode "+journalMethodName+":");
                        B2Protocol.getInstance().error(e); // Immerhin Fehler melden
                    }

                } catch (Throwable t) {
                    // When proceed throws, paramList holds only the call's arguments. The message
                    // is taken from the throwable returned by B2Utils.getCause.
                    Throwable cause = B2Utils.getCause(t);
                    defaultLog(paramList, journal.tac(), journal.opc(), null, 99, cause.getMessage());

                    // The original throwable is rethrown, so callers see the same exception as
                    // without the aspect.
                    throw t;
                }
            } else {
                // This is a nested call on the same thread. It only raises the depth and runs
                // without a journal entry.
                journalCount.set(journalCount.get() + 1);
                result = pjp.proceed();
            }
        } finally {
            // Each path raised the counter by one, so this restores the previous depth. At 0 the
            // ThreadLocal is removed, so the next call on a pooled thread is treated as outermost
            // again.
            journalCount.set(journalCount.get() - 1);
            if (journalCount.get().equals(new Integer(0))) {
                journalCount.remove();
            }
        }
        return result;
    }

    /**
     * Keeps the first Mandant, Buchungskreis and User found in the list and passes null for any
     * that are absent. A null message becomes the text "NULL", and the sixth log argument is
     * always null.
     */
    private void defaultLog(List<Object> paramList, String tac, String opc, Id result, int rc, String msg) throws
            ServiceException {
        if (msg == null) msg = "NULL";

        // Daten filtern
        Mandant mandant = null;
        Buchungskreis buckr = null;
        User user = null;
        for (Object o : paramList) {
            if (o instanceof Mandant && mandant == null) {
                mandant = (Mandant) o;
            }
            if (o instanceof Buchungskreis && buckr == null) {
                buckr = (Buchungskreis) o;
            }
            if (o instanceof User && user == null) {
                user = (User) o;
            }
            // Scanning stops once all three are found.
            if (mandant != null && buckr != null && user != null) break;
        }

        serviceProvider.getJournalService().log(tac, opc, mandant, buckr, user, null, result, rc, msg);
    }
}
