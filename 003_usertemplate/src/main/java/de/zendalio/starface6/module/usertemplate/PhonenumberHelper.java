/*
 * Keeps a process-wide cache, as a single enum instance, of the system's internal and external
 * phone numbers and of the dialling prefixes of the configured lines, and answers lookups from it.
 * update() reloads both parts from the database, each under its own write lock. The constructor
 * calls update() once, so the first use of INSTANCE already needs the component provider to work.
 * Lookups by number or id read the cache under a read lock and see it as of the last update(),
 * while the static methods query the database on every call. stripCountryAndAreaCode uses the
 * cached line prefixes to turn full numbers into local ones.
 */
package de.zendalio.starface6.module.usertemplate;

import de.starface.ch.routing.service.account.FaxToMailService;
import de.starface.ch.routing.service.account.UserService;
import de.starface.core.component.StarfaceComponentProvider;
import de.vertico.starface.beans.CallHandlingServiceBean;
import de.vertico.starface.config.wire.forms.WireUnitBean;
import de.vertico.starface.persistence.connector.CATConnectorPGSQL;
import de.vertico.starface.persistence.connector.WireSettingsHandler;
import de.vertico.starface.persistence.databean.core.PhoneNumberBean;
import de.vertico.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

public enum PhonenumberHelper {

    INSTANCE;

    /**
     * Maps each number string to its bean, one map per context; a number present in both maps is
     * found as internal first.
     */
    private HashMap<String, PhoneNumberBeanLite> internalPhoneNumberBeans;
    private HashMap<String, PhoneNumberBeanLite> externalPhoneNumberBeans;

    private HashSet<String> linePrefixesCountryCodePlusAreaCode;
    private HashSet<String> linePrefixesAreaCode;

    /**
     * Maps each database id to its number; these maps are filled in the same pass as the bean
     * maps.
     */
    private HashMap<Integer, String> internalPhoneNumberIdMapping;
    private HashMap<Integer, String> externalPhoneNumberIdMapping;

    /**
     * numberConfigLock guards the four number maps and wireConfigLock guards the two prefix sets,
     * so reloading one part does not block readers of the other.
     */
    private ReadWriteLock numberConfigLock;
    private ReadWriteLock wireConfigLock;

    PhonenumberHelper() {
        internalPhoneNumberBeans = new HashMap<String, PhoneNumberBeanLite>();
        externalPhoneNumberBeans = new HashMap<String, PhoneNumberBeanLite>();
        internalPhoneNumberIdMapping = new HashMap<Integer, String>();
        externalPhoneNumberIdMapping = new HashMap<Integer, String>();
        linePrefixesCountryCodePlusAreaCode = new HashSet<String>();
        linePrefixesAreaCode = new HashSet<String>();
        numberConfigLock = new ReentrantReadWriteLock();
        wireConfigLock = new ReentrantReadWriteLock();
        update();
    }

    public void update() {
        // The prefix sets are cleared and refilled, so prefixes of a removed line are dropped.
        wireConfigLock.writeLock().lock();
        try {
            linePrefixesCountryCodePlusAreaCode.clear();
            linePrefixesAreaCode.clear();
            WireSettingsHandler wireSettingsHandler = StarfaceComponentProvider.getInstance().fetch(WireSettingsHandler.class);
            Vector<WireUnitBean> lines = wireSettingsHandler.getLineConfigs(false);
            for (WireUnitBean wireUnitBean : lines) {
                String exitCode = wireUnitBean.getExitCode();
                String nationalprefix = wireUnitBean.getNatPreselection();
                String localprefix = wireUnitBean.getLocPreselection();
                // Only lines with a national or local prefix contribute. Example: exit code 00,
                // national 49 and local 89 add 004989 to the full-prefix set and 89 to the
                // area-code set.
                if (!(nationalprefix + localprefix).isEmpty()) {
                    linePrefixesCountryCodePlusAreaCode.add(exitCode + nationalprefix + localprefix);
                    linePrefixesAreaCode.add(localprefix);
                }
            }
        } finally {
            wireConfigLock.writeLock().unlock();
        }

        // The number maps are reloaded only after the prefix lock is released, so a reader in
        // between may see the new prefixes together with the old numbers.
        numberConfigLock.writeLock().lock();
        try {
            internalPhoneNumberBeans.clear();
            externalPhoneNumberBeans.clear();
            internalPhoneNumberIdMapping.clear();
            externalPhoneNumberIdMapping.clear();
            // A number that appears twice keeps the bean seen last.
            for (PhoneNumberBeanLite pnb : getAllInternalNumbers()) {
                internalPhoneNumberBeans.put(pnb.getPhoneNumber(), pnb);
                internalPhoneNumberIdMapping.put(pnb.getId(), pnb.getPhoneNumber());
            }

            for (PhoneNumberBeanLite pnb : getAllExternalNumbers()) {
                externalPhoneNumberBeans.put(pnb.getPhoneNumber(), pnb);
                externalPhoneNumberIdMapping.put(pnb.getId(), pnb.getPhoneNumber());
            }
        } finally {
            numberConfigLock.writeLock().unlock();
        }
    }

    public HashSet<String> getLinePrefixesCcAc() {
        // Returns the live set, which later update() calls refill, without the lock.
        return linePrefixesCountryCodePlusAreaCode;
    }

    public String stripCountryAndAreaCode(String number) {
        // Normalises the number before matching: the first plus becomes 00, every (0) is dropped,
        // then all non-digits are removed. Example: +49 (0)89 12345 becomes 00498912345, and with
        // the prefix 004989 it ends as 12345. A null number throws.
        number = number.replaceFirst(Pattern.quote("+"), "00");
        number = number.replaceAll(Pattern.quote("(0)"), "");
        number = number.replaceAll("\\D", "");

        boolean prefixReplaced = false;
        wireConfigLock.readLock().lock();
        try {
            // Only the first matching full prefix is stripped. The prefixes are held in a hash
            // set, so when two of them match, which one wins is not fixed.
            for (String pfx : linePrefixesCountryCodePlusAreaCode) {
                if (number.startsWith(pfx)) {
                    number = number.replaceFirst(pfx, "");
                    prefixReplaced = true;
                    break;
                }
            }

            if (!prefixReplaced) {
                // Area codes are tried only when no full prefix matched, and only one is stripped.
                // With "89", both "8912345" and "08912345" become "12345".
                for (String pfx : linePrefixesAreaCode) {
                    if (number.startsWith(pfx)) {
                        number = number.replaceFirst(pfx, "");
                        break;
                    } else if (number.startsWith("0" + pfx)) {
                        number = number.replaceFirst("0" + pfx, "");
                        break;
                    }
                }
            }
        } finally {
            wireConfigLock.readLock().unlock();
        }

        return number;
    }

    public PhoneNumberBeanLite getPhoneNumberBeanLiteForNumber(String phonenumber) {
        PhoneNumberBeanLite pnb = null;
        numberConfigLock.readLock().lock();
        try {
            // Needs an exact string match against the cached keys; internal numbers are tried
            // before external ones, and the result is null when neither map holds the string.
            pnb = internalPhoneNumberBeans.get(phonenumber);
            if (pnb == null) {
                pnb = externalPhoneNumberBeans.get(phonenumber);
            }
        } finally {
            numberConfigLock.readLock().unlock();
        }
        return pnb;
    }

    /**
     * Reads one entry of a number map under the read lock, so update() is never seen half done.
     */
    private <K, V> V readLocked(HashMap<K, V> map, K key) {
        numberConfigLock.readLock().lock();
        try {
            return map.get(key);
        } finally {
            numberConfigLock.readLock().unlock();
        }
    }

    public static PhoneNumberBean getPhoneNumberBeanForPNBL(PhoneNumberBeanLite pnbl, CallHandlingServiceBean rule) {
        // Builds a new active bean from the lite bean's id, type and number and attaches the given
        // rule; it touches no cache or lock.
        PhoneNumberBean pnb = new PhoneNumberBean();

        pnb.setId(pnbl.getId());
        pnb.setType(pnbl.getType());
        pnb.setPhoneNumber(pnbl.getPhoneNumber());
        pnb.setStdRule(rule);
        pnb.setActive(true);

        return pnb;
    }

    public PhoneNumberBean getPhoneNumberBeanForNumber(String phonenumber, CallHandlingServiceBean rule) {
        // Returns null when the number is not in the cache.
        PhoneNumberBeanLite pnbl = getPhoneNumberBeanLiteForNumber(phonenumber);
        if (pnbl != null) {
            return getPhoneNumberBeanForPNBL(pnbl, rule);
        }

        return null;

    }

    public String getInternalPhoneNumberForId(int id) {
        // Reads the cache as of the last update(), and returns null for an unknown id.
        return readLocked(internalPhoneNumberIdMapping, id);
    }

    public String getExternalPhoneNumberForId(int id) {
        return readLocked(externalPhoneNumberIdMapping, id);
    }

    public static List<PhoneNumberBeanLite> getAllInternalNumbers() {
        // Each of these static methods asks the database on every call and bypasses the cache.
        CATConnectorPGSQL conn = StarfaceComponentProvider.getInstance().fetch(CATConnectorPGSQL.class);
        return conn.getAllInternalNumbers();
    }

    public static List<PhoneNumberBeanLite> getAllExternalNumbers() {
        CATConnectorPGSQL conn = StarfaceComponentProvider.getInstance().fetch(CATConnectorPGSQL.class);
        return conn.getAllExternalNumbers();
    }

    public static List<PhoneNumberBeanLite> getAllNumbers() {
        CATConnectorPGSQL conn = StarfaceComponentProvider.getInstance().fetch(CATConnectorPGSQL.class);
        List<PhoneNumberBeanLite> allNumbers = new ArrayList<PhoneNumberBeanLite>();
        // Internal numbers come before external ones in the result.
        allNumbers.addAll(conn.getAllInternalNumbers());
        allNumbers.addAll(conn.getAllExternalNumbers());
        return allNumbers;
    }

    public static List<PhoneNumberBeanLite> getAllAvailableInternalNumbers() {
        CATConnectorPGSQL conn = StarfaceComponentProvider.getInstance().fetch(CATConnectorPGSQL.class);
        return conn.getAvailableInternalPhoneNumbers();
    }

    public static List<PhoneNumberBeanLite> getAllAvailableExternalNumbers() {
        CATConnectorPGSQL conn = StarfaceComponentProvider.getInstance().fetch(CATConnectorPGSQL.class);
        return conn.getAvailableExternalPhoneNumbers();
    }

    public boolean isAvailableInternalNumber(String number) {
        // Two steps: the number must be in the cache, and its cached bean must then be in the
        // database's current list of available internal numbers, compared by PhoneNumberBeanLite's
        // equals. A number added after the last update() yields false.
        PhoneNumberBeanLite pnbl = readLocked(internalPhoneNumberBeans, number);
        if (pnbl == null) {
            return false;
        }

        return getAllAvailableInternalNumbers().contains(pnbl);
    }

    public boolean isAvailableExternalNumber(String number) {
        PhoneNumberBeanLite pnbl = readLocked(externalPhoneNumberBeans, number);
        if (pnbl == null) {
            return false;
        }

        return getAllAvailableExternalNumbers().contains(pnbl);
    }

    public boolean isAvailableNumber(String number) {
      // The internal check runs first; the external check, with its own database query, runs only
      // if the internal one fails.
      if (isAvailableInternalNumber(number) || isAvailableExternalNumber(number)) {
          return true;
      }
      return false;
  }

    public boolean isValidInternalNumber(String number) {
        // Valid here means known to the cache, whether assigned or free; no database call is made.
        if (readLocked(internalPhoneNumberBeans, number) != null) {
            return true;
        }
        return false;
    }

    public boolean isValidExternalNumber(String number) {
        if (readLocked(externalPhoneNumberBeans, number) != null) {
            return true;
        }
        return false;
    }


    public static PhoneNumberBeanLite getNextAvailableInternalNumber() {
        List<PhoneNumberBeanLite> numbers = getAllAvailableInternalNumbers();
        // Takes the first entry in the order the connector returns, or null when no internal
        // number is free.
        if (numbers.size() > 0) {
            return numbers.get(0);
        }
        return null;
    }

    public static CallHandlingServiceBean getDefaultCallHandlingServiceBean() {
        // Creates a new bean on each call, with its label and service name both set to the
        // service's class name.
        CallHandlingServiceBean standardServiceBean = new CallHandlingServiceBean();
        standardServiceBean.setLabel(UserService.class.getName());
        standardServiceBean.setServiceId(UserService.SERVICE_ID);
        standardServiceBean.setServiceName(UserService.class.getName());
        return standardServiceBean;
    }


    public static CallHandlingServiceBean getDefaultFaxServiceBean() {
        // Built the same way as the default call handling bean, but for the fax-to-mail service.
        CallHandlingServiceBean faxServiceBean = new CallHandlingServiceBean();
        faxServiceBean.setLabel(FaxToMailService.class.getName());
        faxServiceBean.setServiceId(FaxToMailService.SERVICE_ID);
        faxServiceBean.setServiceName(FaxToMailService.class.getName());
        return faxServiceBean;
    }
}
