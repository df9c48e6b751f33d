/*
 * Wraps an HTTP request so that the signed-in principal, and whichever known roles it holds, are
 * kept in the session, and later role checks read only that stored set. The constructor calls
 * getUserPrincipal at once, which stores principal and roles when the container reports a
 * principal whose name differs from the stored one. When the container reports no principal, the
 * stored one is returned instead. isUserInRole answers from the stored set, so any role outside
 * the set given at construction is always false.
 */
package net.java.dev.calvatro.web;

import java.security.Principal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public class SecuredServletRequest extends HttpServletRequestWrapper {

    public static final String KEY_USERPRINCIPAL = "USERPRINCIPAL";
    public static final String KEY_USERROLES = "USERROLES";

    /**
     * Candidate role names; each one is tested against the container when roles are stored.
     */
    protected final Set allRoles;
    protected final HttpSession session;

    protected SecuredServletRequest(HttpServletRequest request, HttpSession session, Set allRoles) {
        super(request);
        this.allRoles = allRoles;
        this.session = session;
        this.getUserPrincipal();    // First call of this method to save current principal & roles in session
    }

    public Principal getUserPrincipal() {
        Principal principal = super.getUserPrincipal();
        Principal savedPrincipal = (Principal) session.getAttribute(KEY_USERPRINCIPAL);
        if (principal == null)
            return savedPrincipal;
        // Saved again when another user signs in; the same user's later role changes are not seen.
        if (savedPrincipal == null || !principal.getName().equals(savedPrincipal.getName()))
            savePrincipalAndRoles(principal);
        return principal;
    }

    /**
     * Replaces both session attributes and rebuilds the role set from scratch; for example, known
     * roles {admin, user} with the container granting only user stores {user}.
     */
    private void savePrincipalAndRoles(Principal p) {
        session.setAttribute(KEY_USERPRINCIPAL, p);
        Set userRoles = new HashSet();
        for (Iterator it = allRoles.iterator() ; it.hasNext() ;) {
            String roleName = (String) it.next();
            // super is needed here because this class's own isUserInRole reads the session set
            // that is still being built.
            if (super.isUserInRole(roleName))
                userRoles.add(roleName);
        }
        session.setAttribute(KEY_USERROLES, userRoles);
    }


    public boolean isUserInRole(String roleName) {
        Set userRoles = (Set) session.getAttribute(KEY_USERROLES);
        // Nothing stored yet, as when no principal has been seen in this session, means no role.
        if (userRoles == null)
            return false;
        return userRoles.contains(roleName);
    }

}
