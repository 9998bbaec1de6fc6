/*
 * User administration endpoints: listing users of a mandant, reading a single user's name and
 * permissions, changing passwords, saving and deleting users, and serving blank templates. Each
 * lookup goes through the user or mandant service and passes the authenticated caller as the first
 * argument. saveUser takes compressed JSON parts, decompresses them with B2Utils and parses them
 * with the injected ObjectMapper. It then picks insert or update by the user id and converts the
 * password only on insert. getPermissionsPerMandant flattens the caller's stored permission levels
 * into index lists and org/area pairs per booking area.
 */
package de.ixnovo.Kai.server.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.Permissions;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${api.base.path}/users")
public class UserController extends AbstractKaiControllerImpl {
    @Autowired
    private ServiceProvider serviceProvider;
    /**
     * Used only by saveUser to parse the decompressed user and permission JSON.
     */
    @Autowired
    private ObjectMapper objectMapper;

    @GetMapping("/getAllUserPerMandant")
    public List<User> getAllUserPerMandant(@AuthenticationPrincipal User adminUser, Long mid, Boolean extended) throws ServiceException {
        // mid 0 means no mandant, and null is passed to the service in that case. mid must be
        // present, since it is unboxed for the comparison.
        Mandant mandant = mid == 0 ? null : serviceProvider.getMandantenService().getMandantById(adminUser, mid);
        return serviceProvider.getUserService().getAllUserPerMandant(adminUser, mandant, extended);
    }

    @GetMapping("/getUsername")
    public String getUser(@AuthenticationPrincipal User adminUser, Long uid) throws ServiceException {
        User user = serviceProvider.getUserService().getUserById(adminUser, uid);
        return user.getName();
    }

    @GetMapping("/getAllCompactBuckrPermissions")
    public List<Permission> getAllCompactBuckrPermissions(@AuthenticationPrincipal User adminUser, Long uid) throws ServiceException {
        User user = serviceProvider.getUserService().getUserById(adminUser, uid);
        return serviceProvider.getUserService().getAllCompactBuckrPermissions(adminUser, user, ManBuckrMode.ALL);
    }

    /**
     * Unlike getUsername, this checks for a missing user and answers with a null body instead of
     * calling the service.
     */
    @GetMapping("/getPermissionsPerUser")
    public List<Permission> getPermissionsPerUser(@AuthenticationPrincipal User adminUser, Long uid) throws ServiceException {
        User user = serviceProvider.getUserService().getUserById(adminUser, uid);
        if (user == null) {
            return null;
        }
        return serviceProvider.getUserService().getAllPermissions(adminUser, user);
    }

    @GetMapping("/getPermissionsPerMandant")
    public List<Permissions> getPermissionsPerMandant(@AuthenticationPrincipal User user, Long mid) throws ServiceException {
        // The result holds one Permissions entry per booking area, or a single entry with buckrId
        // 0 when mid is 0.
        List<Permissions> result = new ArrayList<>();

        // With mid 0 only the caller's own permissions are read. The filter keeps those whose
        // mandant and buckr codes are both empty strings.
        if (mid == 0) {
            List<Integer> permissionList = new ArrayList<>();
            List<String[]> orgBereichList = new ArrayList<>();

            serviceProvider.getUserService().getAllPermissions(user, user).stream()
                    .filter(v -> v.getMandant().equals("") && v.getBuckr().equals(""))
                    .forEach(v -> {
                        int idx = 0;
                        // The five levels are mapped onto 13 consecutive indices: online 1..4
                        // gives 0..3, offline 1..2 gives 4..5, anl 1..4 gives 6..9, config 1 gives
                        // 10, admin 1..2 gives 11..12. Example: p_online 2 and p_anl 3 add indices
                        // 1 and 8. Level 0, or a level above its maximum, adds nothing, but idx
                        // still advances.
                        int[] pIntArr = {v.getP_online(), v.getP_offline(), v.getP_anl(), v.getP_config(), v.getP_admin()};
                        int[] pIntMax = {4, 2, 4, 1, 2};

                        for (int i = 0; i < pIntArr.length; i++) {
                            for (int j = 1; j <= pIntMax[i]; j++) {
                                if (pIntArr[i] == j)
                                    permissionList.add(idx);
                                idx++;
                            }
                        }

                        String[] oeList = v.getOeList();
                        String[] beList = v.getBeList();

                        // Exactly ten slots are read, so both arrays must have at least ten
                        // entries. A pair is kept when either side is non-empty after null is
                        // treated as "". The stored pair keeps the raw values, which may still be
                        // null.
                        for (int i = 0; i < 10; i++) {
                            if (!Optional.ofNullable(oeList[i]).orElse("").isEmpty() || !Optional.ofNullable(beList[i]).orElse("").isEmpty())
                                orgBereichList.add(new String[]{oeList[i], beList[i]});
                        }
                    });

            Permissions permissions = new Permissions();
            permissions.setBuckrId(0L);
            permissions.setPermissionList(permissionList);
            permissions.setOrgBereichList(orgBereichList);
            result.add(permissions);
        }
        else {
            // For each booking area of the mandant, the caller's compact permissions are fetched
            // again and filtered by matching mandant and buckr codes. Several matching permissions
            // add their indices and pairs to the same two lists.
            Mandant mandant = serviceProvider.getMandantenService().getMandantById(user, mid);
            for (Buchungskreis buckr : serviceProvider.getMandantenService().getAllBuchungskreisePerMandant(user, mandant, ManBuckrMode.ALL)) {
                List<Integer> permissionList = new ArrayList<>();
                List<String[]> orgBereichList = new ArrayList<>();

                serviceProvider.getUserService().getAllCompactBuckrPermissions(user, user, ManBuckrMode.ALL).stream()
                        .filter(v -> v.getMandant().equals(buckr.getMandant()) && v.getBuckr().equals(buckr.getBuckr()))
                        .forEach(v -> {
                            int idx = 0;
                            int[] pIntArr = {v.getP_online(), v.getP_offline(), v.getP_anl(), v.getP_config(), v.getP_admin()};
                            int[] pIntMax = {4, 2, 4, 1, 2};

                            for (int i = 0; i < pIntArr.length; i++) {
                                for (int j = 1; j <= pIntMax[i]; j++) {
                                    if (pIntArr[i] == j)
                                        permissionList.add(idx);
                                    idx++;
                                }
                            }

                            String[] oeList = v.getOeList();
                            String[] beList = v.getBeList();

                            for (int i = 0; i < 10; i++) {
                                if (!Optional.ofNullable(oeList[i]).orElse("").isEmpty() || !Optional.ofNullable(beList[i]).orElse("").isEmpty())
                                    orgBereichList.add(new String[]{oeList[i], beList[i]});
                            }
                        });

                Permissions permissions = new Permissions();
                permissions.setBuckrId(buckr.getId());
                permissions.setPermissionList(permissionList);
                permissions.setOrgBereichList(orgBereichList);
                result.add(permissions);
            }
        }

        return result;
    }

    @PostMapping("/changePassword")
    public User changePassword(@AuthenticationPrincipal User adminUser, @RequestBody Map<String, String> params) throws ServiceException {
        // uid defaults to "0" and fails with NumberFormatException if it is not numeric. init
        // counts as true only for "true" in any case.
        Long uid = Long.valueOf(params.getOrDefault("uid", "0"));
        String pwd = params.getOrDefault("pwd", "");
        Boolean initPwd = params.getOrDefault("init", "false").equalsIgnoreCase("true");
        User user = serviceProvider.getUserService().getUserById(adminUser, uid);
        // The init flag is set on the loaded user before changePassword, so the service saves it
        // together with the converted password.
        user.setIsinitpwd(initPwd);
        return serviceProvider.getUserService().changePassword(adminUser, user, Methods.convertWeb2KaiPassword(pwd));
    }

    @PostMapping("/resetFaultyLogin")
    public User resetFaultyLogin(@AuthenticationPrincipal User adminUser, @RequestBody User user) throws ServiceException {
        return serviceProvider.getUserService().resetFaultyLogin(adminUser, user);
    }

    @PostMapping("/saveUser")
    public User saveUser(@AuthenticationPrincipal User adminUser, @RequestPart("user") String c_user, @RequestPart(value = "permList", required = false) String c_permList) throws JsonMappingException, JsonProcessingException, ServiceException {
        // Both parts arrive as compressed strings. They are decompressed before JSON parsing. A
        // missing or empty permList becomes null rather than an empty list.
        User user = objectMapper.readValue(B2Utils.decompress(c_user), User.class);
        List<Permission> permList = Optional.ofNullable(c_permList).orElse("").isEmpty() ? null : Arrays.asList(objectMapper.readValue(B2Utils.decompress(c_permList), Permission[].class));
        // A non-zero id means update, and the password is left unconverted. A null or 0 id, as in
        // the template, means insert with the password run through convertWeb2KaiPassword.
        if (user.getId() != null && user.getId() != 0) {
            return serviceProvider.getUserService().updateUser(adminUser, user, permList);
        } else {
            user.setPasswd(Methods.convertWeb2KaiPassword(user.getPasswd()));
            return serviceProvider.getUserService().insertUser(adminUser, user, permList);
        }
    }

    @DeleteMapping("/deleteUser")
    public boolean deleteUser(@AuthenticationPrincipal User adminUser, Long uid) throws ServiceException {
        User user = serviceProvider.getUserService().getUserById(adminUser, uid);
        return serviceProvider.getUserService().deleteUser(adminUser, user);
    }

    // templates
    @RequestMapping("/createUserInstance")
    public User createUserInstance() {
        // The template carries id 0, so saving it unchanged takes the insert path in saveUser.
        // Both dates are set to epoch 0, the failed-login count is 0, and the user is not locked.
        User result = new User();
        result.setId(0L);
        result.setMandant("");
        result.setUserid("");
        result.setName("");
        result.setPermissionparent("");
        result.setEmail("");
        result.setPasswd("");
        result.setPwddate(new Timestamp(0L));
        result.setLastlogindate(new Timestamp(0L));
        result.setLastloginok(true);
        result.setFaultylogin(0);
        result.setGesperrt(false);
        result.setDocpath("");

        return result;
    }

    @RequestMapping("/createPermissionInstance")
    public Permission createPermissionInstance() {
        // All five levels are 0, which adds no index in getPermissionsPerMandant, and all oe/be
        // pairs are empty strings.
        Permission result = new Permission();
        result.setId(0L);
        result.setMandant("");
        result.setUserid("");
        result.setBuckr("");
        result.setP_online(0);
        result.setP_offline(0);
        result.setP_anl(0);
        result.setP_config(0);
        result.setP_admin(0);
        result.setOe01("");
        result.setBe01("");
        result.setOe02("");
        result.setBe02("");
        result.setOe03("");
        result.setBe03("");
        result.setOe04("");
        result.setBe04("");
        result.setOe05("");
        result.setBe05("");
        result.setOe06("");
        result.setBe06("");
        result.setOe07("");
        result.setBe07("");
        result.setOe08("");
        result.setBe08("");
        result.setOe09("");
        result.setBe09("");
        result.setOe10("");
        result.setBe10("");
        return result;
    }
}
