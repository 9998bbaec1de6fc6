package de.ixnovo.spring;

import de.ixnovo.Annotations.Archiv;
import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.ExcelSheetName;
import de.ixnovo.Annotations.Format;
import de.ixnovo.Annotations.JTableCell;
import de.ixnovo.Annotations.JTablePojoFieldInfo;
import de.ixnovo.Annotations.JTablePojoFieldInfoComparator;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.TKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Annotations.Unique;
import de.ixnovo.spring.server.DBFieldInfo;
import de.ixnovo.spring.server.FormatInfo;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * Utility functions for reading annotations from classes or fields.
 *
 */
public class AnnotationHelper {

    
    
    // DBFieldInfos, die nicht modifiziert werden dürfen, also nur lesend.
    private static final Map<String, Set<DBFieldInfo>> dbFieldCache = new HashMap<String, Set<DBFieldInfo>>();
    private static final Map<String, Set<String>> dbSKeyNames = new HashMap<String, Set<String>>();
    /**
     * Caches the technical key name per class. A null value is stored too, so containsKey is the
     * lookup test and classes without a technical key are not scanned again.
     */
    private static final Map<String, String> dbTKeyNames = new HashMap<String, String>();
    
    

    private AnnotationHelper() {
    }

    
    
    /**
     * (Private) Returns all annotations of the method corresponding to the join point.
     * Nur in Aspekten verwenden.
     *
     * @param joinPoint
     * @return
     */
    private static Annotation[] getMethodAnnotations(JoinPoint joinPoint) {

        // The method is looked up again on the runtime class of the target. Annotations present
        // only on an interface or proxy method are therefore not seen.
        String methodName = joinPoint.getSignature().getName();
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        try {
            // getMethod finds public methods only, and a miss becomes a RuntimeException. Aspects
            // must therefore only apply to public methods.
            return joinPoint.getTarget().getClass().getMethod(methodName,
                    methodSignature.getParameterTypes()).getAnnotations();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    
    
    /**
     * Returns @Transactional for the current join point (method)
     *
     * @param joinPoint
     * @return
     */
    public static Transactional getTransactionalAnnotation(JoinPoint joinPoint) {

        // Returns the first @Transactional found, or null when the method carries none.
        Annotation[] annotationList = getMethodAnnotations(joinPoint);
        for (Annotation annotation : annotationList) {
            if (annotation instanceof Transactional) {
                return (Transactional) annotation;
            }
        }

        return null;
    }

    
    
    /**
     * Returns @Table for an annotated class.
     * @param element
     * @return
     */
    public static Table getTableAnnotation(AnnotatedElement element) {
        if (element.isAnnotationPresent(Table.class)) {
            return element.getAnnotation(Table.class);
        } else {
            return null;
        }
    }

    
    
    public static Excel getExcelAnnotation(AnnotatedElement element) {
        if (element.isAnnotationPresent(Excel.class)) {
            return element.getAnnotation(Excel.class);
        } else {
            return null;
        }
    }

    
    
    public static ExcelSheetName getExcelSheetNameAnnotation(AnnotatedElement element) {
        if (element.isAnnotationPresent(ExcelSheetName.class)) {
            return element.getAnnotation(ExcelSheetName.class);
        } else {
            return null;
        }
    }

    
    
    /**
     * Gibt den Namen des Datenblatts in der Excel-Tabelle zurueck.
     * Ohne @Excel-Annotation wird null geliefert, bei leerem Wert der
     * einfache Klassenname, sonst der Wert der Annotation.
     * @param clazz
     * @return
     */
    public static String getExcelSheetName(Class<?> clazz) {

        // @Excel-Annotation?
        Excel annotation = getExcelAnnotation(clazz);
        if (annotation == null) {
            return null;
        }

        // An @Excel with an empty value falls back to the simple class name. For example, a class
        // de.x.Kunde with @Excel("") yields "Kunde".
        return annotation.value().isEmpty() ? clazz.getSimpleName() : annotation.value();
    } // getExcelSheetName()

    
    
    /**
     * Searches for Format annotations for any field in the passed class and returns them in a Set.
     *
     * @param annotatedClass
     * @return
     */
    public static Set<FormatInfo> getFormatInfos(Class<?> annotatedClass) {

        Set<FormatInfo> result = new LinkedHashSet<FormatInfo>();

        // Superclass fields are added first, so the LinkedHashSet iterates base class fields
        // before subclass fields.
        Class<?> abgeleiteteVon = annotatedClass.getSuperclass();
        // abgeleitet von etwas? ja, wenn nicht von Object!
        if (abgeleiteteVon != null && abgeleiteteVon != Object.class) {
            result.addAll(getFormatInfos(abgeleiteteVon));
        }

        for (Field field : annotatedClass.getDeclaredFields()) {

            if (field.isAnnotationPresent(Format.class)) {
                Format format = field.getAnnotation(Format.class);
                FormatInfo formatInfo = new FormatInfo(field.getName(),
                        format.len(), format.scale(), format.format());
                result.add(formatInfo);
            }
        }

        return result;
    } // getFormatInfos()

    
    
    /**
     * Ermittelt die DB-Feldinformationen der Klasse und ihrer Superklassen und legt sie im Cache ab.
     * @param annotatedClass
     * @param sKey
     * @param fieldList
     * @return
     */
    private static Set<DBFieldInfo> getDbFieldInfos(Class<?> annotatedClass, String sKey, String... fieldList) {
        // Beschaffe aus dem Cache?
        StringBuffer sb = new StringBuffer();
        // The cache key encodes class, search key and field list, for example
        // "de.x.A@sk1@name@nr". A different order of fieldList gives a different entry with the
        // same content.
        sb.append(annotatedClass.getName());
        if (sKey != null) {
            sb.append("@").append(sKey);
        }
        if (fieldList != null) {
            for (String f : fieldList) {
                sb.append("@").append(f);
            }
        }
        String cacheKey = sb.toString();
        // Cached sets are returned as shared instances and must be treated as read-only. The
        // HashMap is not synchronized.
        if (dbFieldCache.containsKey(cacheKey)) {
            return dbFieldCache.get(cacheKey);
        }
        
        Set<DBFieldInfo> result = new LinkedHashSet<DBFieldInfo>();

        Class<?> abgeleiteteVon = annotatedClass.getSuperclass();
        // abgeleitet von etwas? ja, wenn nicht von Object!
        if (abgeleiteteVon != null && abgeleiteteVon != Object.class) {
            // The superclass is read with the same sKey and the same fieldList, so the field
            // filter applies to its DB fields as well.
            result.addAll(getDbFieldInfos(abgeleiteteVon, sKey, fieldList));
        }

        List<String> fields = null;
        if (fieldList != null && fieldList.length > 0) {
            fields = Arrays.asList(fieldList);
        }

        for (Field field : annotatedClass.getDeclaredFields()) {

            DB db = null;
            boolean isPKey = false;
            boolean isSKey = false;
            boolean readOnly = false;
            boolean isIdentity = false;
            int keyPos = 0;

            // Falls es eine DB-Annotation gibt...
            if (field.isAnnotationPresent(DB.class)) {
                db = field.getAnnotation(DB.class);
            }

            // The primary key is evaluated only in the plain case without sKey. With an sKey, the
            // key position and key flag come from the matching @SKey instead.
            if (sKey == null && field.isAnnotationPresent(PKey.class)) {
                PKey pKey = field.getAnnotation(PKey.class);
                isPKey = true;
                keyPos = pKey.keyPos();
                // technischer Schluessel?
                if (pKey.identity()) {
                    // A technical key (identity) needs @DB with jdbcType BIGINT, otherwise the
                    // class is rejected at first access.
                    if (db == null || db.jdbcType() != Types.BIGINT) {
                        throw new RuntimeException(annotatedClass.getName() + ": Technischer Schlüssel " + field.getName()
                                + " muss vom SQL-Type BIGINT sein.");
                    }
                    isIdentity = true;
                }
            } else if (sKey != null && field.isAnnotationPresent(SKey.class)) {
                SKey sKeyAnnotation = field.getAnnotation(SKey.class);
                List<String> searchKeys = Arrays.asList(sKeyAnnotation.namen());
                if (searchKeys.contains(sKey)) {
                    isSKey = true;
                    keyPos = sKeyAnnotation.keyPos();
                }
            }

            // Wenn es sich um ein DB-Feld handelt...
            if (db != null) {
                String dbFieldName = field.getName();
                // The DB column name overrides the Java name. fieldList is matched against this
                // column name, not the member name.
                if (db.name() != null && !db.name().isEmpty()) {
                    dbFieldName = db.name();
                }

                readOnly = db.readOnly();

                // Wenn es alle Felder sein sollen oder eine explizite Liste und dabei das aktuelle Feld...
                if (fields == null || fields.contains(dbFieldName)) {
                    result.add(new DBFieldInfo(db.len(),
                            db.scale(),
                            db.jdbcType(),
                            field.getType(),
                            db.nullValues(),
                            dbFieldName,
                            field.getName(),
                            isPKey,
                            isSKey,
                            readOnly,
                            keyPos,
                            isIdentity,
                            db.converter()));
                }
            }
        }

        // Ist mehr als ein technischer Schluessel gefunden worden?
        boolean hasIdentity = false;
        // The check also covers identity keys inherited from superclasses, because result already
        // contains them at this point.
        for (DBFieldInfo dbFieldInfo : result) {
            if (dbFieldInfo.isIdentity()) {
                if (hasIdentity) {
                    throw new RuntimeException(annotatedClass.getName() + ": Es darf nur ein technischer Schlüssel angegeben werden.");
                } else {
                    hasIdentity = true;
                }
            }

        } // for fieldInfo

        // The cache is only filled after validation succeeds. A class that fails validation throws
        // again on every call.
        dbFieldCache.put(cacheKey, result);
        
        return result;
    } // getDbFieldInfos()

    
    
    /**
     * Returns a list of fields that are annotated with the DB annotation. If
     * the fieldList variable contains field names (as defined as DB name in the
     * annotation, not the java class member variable name) then only the fields
     * are included that are in this list. Otherwise all DB annotated fields are
     * returned.Introspection. Daurt!
     * @param annotatedClass the class that is introspected for DB-annotated
     * member variables.
     * @param fieldList (optional) list of names for the fields to be returned,
     * null for "all".
     * @return a list of fields that are annotated with the DB annotation.
     */
    public static DBFieldInfo[] getDBAnnotations(Class<?> annotatedClass, String... fieldList) {
        // Without sKey, so primary-key information is taken into account.
        return getDBAnnotations2(annotatedClass, null, fieldList);
    }

    
    
    /**
     * Returns a list of fields that are annotated with the DB annotation. If
     * the fieldList variable contains field names (as defined as DB name in the
     * annotation, not the java class member variable name) then only the fields
     * are included that are in this list. Otherwise all DB annotated fields are
     * returned.Introspection. Daurt!
     * @param annotatedClass the class that is introspected for DB-annotated
     * member variables.
     * @param sKey
     * @param fieldList (optional) list of names for the fields to be returned,
     * null for "all".
     * @return a list of fields that are annotated with the DB annotation.
     */
    public static DBFieldInfo[] getDBAnnotations2(Class<?> annotatedClass, String sKey, String... fieldList) {
        // Each call creates a new array, but the DBFieldInfo objects inside are the shared cached
        // instances.
        return getDbFieldInfos(annotatedClass, sKey, fieldList).toArray(new DBFieldInfo[0]);
    }

    
    
    public static Set<String> getDBSKeyNames(Class<?> annotatedClass) {
        String cacheKey = annotatedClass.getName() + "@allSKeyNames";
        if (dbSKeyNames.containsKey(cacheKey)) {
            return dbSKeyNames.get(cacheKey);
        }
        
        Set<String> result = new HashSet<String>();

        Class<?> abgeleiteteVon = annotatedClass.getSuperclass();
        // abgeleitet von etwas? ja, wenn nicht von Object!
        if (abgeleiteteVon != null && abgeleiteteVon != Object.class) {
            result.addAll(getDBSKeyNames(abgeleiteteVon));
        }

        for (Field field : annotatedClass.getDeclaredFields()) {

            // Falls es eine SKey-Annotation gibt...
            if (field.isAnnotationPresent(SKey.class)) {
                SKey sKey = field.getAnnotation(SKey.class);
                // All names from all @SKey annotations, including inherited ones, collected
                // without duplicates and in no particular order.
                result.addAll(Arrays.asList(sKey.namen()));
            }
        }
        
        dbSKeyNames.put(cacheKey, result);

        return result;
    } // getDBSKeyNames

    
    
    public static Set<String> getDBUniqueKeyNames(Class<?> annotatedClass) {
        String cacheKey = annotatedClass.getName() + "@allUniqueKeyNames";
        if (dbSKeyNames.containsKey(cacheKey)) {
            return dbSKeyNames.get(cacheKey);
        }
        
        Set<String> result = new HashSet<String>();

        Class<?> abgeleiteteVon = annotatedClass.getSuperclass();
        // abgeleitet von etwas? ja, wenn nicht von Object!
        if (abgeleiteteVon != null && abgeleiteteVon != Object.class) {
            result.addAll(getDBUniqueKeyNames(abgeleiteteVon));
        }

        for (Field field : annotatedClass.getDeclaredFields()) {

            // Falls es eine Unique-Annotation gibt...
            if (field.isAnnotationPresent(Unique.class)) {
                // This returns Java member names, unlike the DB column names used in
                // getDbFieldInfos.
                result.add(field.getName());
            }

        }
        dbSKeyNames.put(cacheKey, result);
        return result;

    } // getDBUniqueKeyNames

    
    
    public static boolean hasTechKey(Class<?> annotatedClass) {
        return getTechKeyName(annotatedClass) != null;
    }



    public static String getTechKeyName(Class<?> annotatedClass) {
        String cacheKey = annotatedClass.getName() + "@TechKeyName";
        if (dbTKeyNames.containsKey(cacheKey)) {
            return dbTKeyNames.get(cacheKey);
        }
        
        String result = null;

        Class<?> abgeleiteteVon = annotatedClass.getSuperclass();
        // abgeleitet von etwas? ja, wenn nicht von Object!
        if (abgeleiteteVon != null && abgeleiteteVon != Object.class) {
            // A technical key in a superclass takes precedence over anything in the subclass.
            result = getTechKeyName(abgeleiteteVon);
        }
        if (result == null) {
            // Zuerst nach @TKey suchen
            for (Field field : annotatedClass.getDeclaredFields()) {
                // The first field in declaration order with @TKey or @PKey(identity=true) wins.
                // The order of getDeclaredFields is not guaranteed by the JVM.
                if (field.isAnnotationPresent(TKey.class)) {
                    result = field.getName();
                    break;
                } else if (field.isAnnotationPresent(PKey.class)) {
                    PKey pKey = field.getAnnotation(PKey.class);
                    // technischer Schluessel?
                    if (pKey.identity()) {
                        result = field.getName();
                        break;
                    }
                }
            }
        }
        
        dbTKeyNames.put(cacheKey, result);
        return result;
    } // getTechKeyName

    
    
    /**
     * Attempts to list all the classes in the specified package as
     * determined by the context class loader
     *
     * @param pckgname the package name to search
     * @return a list of classes that exist within that package
     * @throws ClassNotFoundException if something went wrong
     */
    private static List<Class<?>> getClassesForPackage(String pckgname)
            throws ClassNotFoundException, IOException {
        // This will hold a list of directories matching the pckgname. There may be more than one if a package is split over multiple jars/paths
        String path = pckgname.replace('.', '/');
        // A package can be split over several directories or jars, so every resource URL is
        // collected.
        ArrayList<URL> urlList = new ArrayList<URL>();
        try {
            ClassLoader cld = Thread.currentThread().getContextClassLoader();
            if (cld == null) {
                throw new ClassNotFoundException("Can't get class loader.");
            }
            // Ask for all resources for the path
            Enumeration<URL> resources = cld.getResources(path);
            while (resources.hasMoreElements()) {
                urlList.add(resources.nextElement());
            }
        } catch (NullPointerException x) {
            throw new ClassNotFoundException(pckgname + " does not appear to be a valid package (Null pointer exception)");
        } catch (UnsupportedEncodingException encex) {
            throw new ClassNotFoundException(pckgname + " does not appear to be a valid package (Unsupported encoding)");
        } catch (IOException ioex) {
            throw new ClassNotFoundException("IOException was thrown when trying to get all resources for " + pckgname);
        }
        ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
        // For every url that we have discovered (there may be mulitiple)
        for (URL url : urlList) {
            // Form the path to the resource
            File directory = new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8));
            if (directory.exists()) {
                // Get the list of the files contained in the package
                String[] files = directory.list();
                if (files != null) {
                    for (String file : files) {
                        // We are only interested in .class files
                        if (file.endsWith(".class")) {
                            // Remove the .class extension and merge the name with the package name
                            Class<?> clazz = Class.forName(pckgname + '.' + file.substring(0, file.length() - 6));
                            // The same class can appear via several URLs, so duplicates are
                            // filtered out.
                            if (!classes.contains(clazz)) {
                                classes.add(clazz);
                            }
                        }
                    }
                }
            } else {
                // Are we loading from a jar?
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                Enumeration<JarEntry> resources = connection.getJarFile().entries();
                while (resources.hasMoreElements()) {
                    JarEntry nextEntry = resources.nextElement();
                    if (!nextEntry.isDirectory()) {
                        String file = nextEntry.getName();
                        // Does the path of the resource match our package?
                        if (file.startsWith(path + "/") && file.indexOf('/', path.length() + 1) < 0 && file.endsWith(".class")) {
                            // Tell Java that it was actually a dotted path to a class name not a resource name
                            file = file.replace('/', '.');
                            // And remove the trailing .class
                            Class<?> clazz = Class.forName(file.substring(0, file.length() - 6));
                            if (!classes.contains(clazz)) {
                                classes.add(clazz);
                            }
                        }
                    }
                }
            }
        }
        return classes;
    } // getClassesForPackage

    
    
    /**
     * Retuns classes applying to the specified package and annotation. This
     * method doesn't check for existence of member variables.
     *
     * @param packageName
     * @param annotation
     * @return
     * @throws ClassNotFoundException
     * @throws java.io.IOException
     */
    public static List<Class<?>> getClassesWithAnnotation(String packageName,
            Class<? extends Annotation> annotation)
            throws ClassNotFoundException, IOException {
        return getClassesWithAnnotationAndField(packageName, annotation, null);
    } // getClassesWithAnnotation

    
    
    /**
     * Retuns classes applying to the specified package, annotation and member
     * variable.
     *
     * @param packageName
     * @param annotation
     * @param fieldName if not null than all classes that do not have this
     * member variable are excluded.
     * @return
     * @throws ClassNotFoundException
     * @throws java.io.IOException
     */
    public static List<Class<?>> getClassesWithAnnotationAndField(String packageName,
            Class<? extends Annotation> annotation, String fieldName)
            throws ClassNotFoundException, IOException {
        List<Class<?>> classes;

        classes = getClassesForPackage(packageName);

        List<Class<?>> result = new ArrayList<Class<?>>();

        for (Class<?> clazz : classes) {
            // Prüfen, ob die Annotation in dieser Klasse überhaupt notiert ist...
            if (clazz.isAnnotationPresent(annotation)) {

                try {
                    // Wenn Feldname angegeben und das Feld in der Klasse gefunden
                    // oder kein Feldname angegeben => passt!
                    if (fieldName == null || clazz.getDeclaredField(fieldName) != null) {
                        result.add(clazz);
                    }
                } catch (NoSuchFieldException e) {
                    Class<?> abgeleiteteVon = clazz.getSuperclass();
                    // abgeleitet von etwas? ja, wenn nicht von Object!
                    while (abgeleiteteVon != null && abgeleiteteVon != Object.class) {
                        try {
                            if (abgeleiteteVon.getDeclaredField(fieldName) != null) {
                                result.add(clazz);
                                break;
                            }
                        } catch (NoSuchFieldException ex) {
                        }

                        abgeleiteteVon = abgeleiteteVon.getSuperclass();

                    } // while
                }

            }

        }

        return result;
    } // getClassesWithAnnotationAndField


    
    /**
     * Extrahiert aus der ggf. rekursiven Hierarchie der Klassen die Informationen, die
     * für die Spaltenbreiten einer JTable mit den Objekten einer Pojo-Liste benötigt werden.
     * @param o die zu untersuchende Klasse
     * @return
     */
    public static Set<JTablePojoFieldInfo> getJTablePojoFieldInfos(Class<?> o) {

        // The TreeSet sorts by JTablePojoFieldInfoComparator. Entries the comparator considers
        // equal collapse into one, and subclass entries are added first and win.
        Set<JTablePojoFieldInfo> result = new TreeSet<JTablePojoFieldInfo>(JTablePojoFieldInfoComparator.getInstance());

        for (Field field : o.getDeclaredFields()) {

            JTableCell tableCell = null;
            if (field.isAnnotationPresent(JTableCell.class)) {
                tableCell = field.getAnnotation(JTableCell.class);
            }

            // JTableCell-Annotation gefunden?
            if (tableCell != null) {
                JTablePojoFieldInfo fi = new JTablePojoFieldInfo();
                fi.setPojoFieldName(field.getName());
                fi.setSpaltenKey(tableCell.spaltenKey());
                fi.setCaption(tableCell.caption());
                if (!tableCell.font().isEmpty()) {
                    fi.setFont(tableCell.font());
                }
                if (!tableCell.format().isEmpty()) {
                    fi.setFormat(tableCell.format());
                }
                if (!tableCell.foregroundColor().isEmpty()) {
                    fi.setForegroundColor(tableCell.foregroundColor());
                }
                if (!tableCell.horizontalAlignment().isEmpty()) {
                    fi.setHorizontalAlignment(tableCell.horizontalAlignment());
                }

                result.add(fi);
            }

        }

        Class<?> abgeleiteteVon = o.getSuperclass();
        // abgeleitet von etwas? ja, wenn nicht von Object!
        if (abgeleiteteVon != null && abgeleiteteVon != Object.class) {
            // Superclass fields are added after the class's own fields. With an equal comparator
            // key, the subclass entry is kept.
            result.addAll(getJTablePojoFieldInfos(abgeleiteteVon));
        }

        return result;
    } // getJTablePojoFieldInfos

    
    
    public static List<Class<?>> getArchiveTableClasses(String pack, String exportGroup) throws ClassNotFoundException, IOException {
        List<Class<?>> result = new ArrayList<Class<?>>();

        // The TreeMap groups classes by order in ascending sequence. Classes with the same order
        // keep the order of the package scan.
        Map<Integer, List<Class<?>>> classesByOrder = new TreeMap<Integer, List<Class<?>>>();

        List<Class<?>> classes = getClassesWithAnnotation(pack, Archiv.class);
        for (Class<?> clazz : classes) {
            Archiv archiv = clazz.getAnnotation(Archiv.class);

            if (exportGroup != null) {
                for (String eg : archiv.exportGroup()) {

                    // Die erlaubten Gruppen enthalten den Export-Namen?
                    if (eg.equals(exportGroup)) {
                        // result is still empty at this point, so this check never filters. A
                        // class with the group listed twice in exportGroup is added twice.
                        if (!result.contains(clazz)) {
                            classesByOrder.computeIfAbsent(archiv.order(), k -> new ArrayList<>()).add(clazz);
                        }
                    }
                }
            } else {
                // Without an export group, only classes that have no export group at all are
                // selected.
                if (archiv.exportGroup().length == 0) {
                    classesByOrder.computeIfAbsent(archiv.order(), k -> new ArrayList<>()).add(clazz);
                }
            }

        } // for class

        classesByOrder.values().forEach(result::addAll);

        return result;
    } // getArchiveTableClasses

    
    
} // class
