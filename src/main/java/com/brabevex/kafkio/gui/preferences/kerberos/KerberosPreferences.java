package com.brabevex.kafkio.gui.preferences.kerberos;

import com.brabevex.common.javafx.gui.DialogHost;
import com.brabevex.common.javafx.gui.util.FileChooserSpec;
import com.brabevex.common.javafx.logic.l10n.Messages;
import com.brabevex.common.util.TextUtils;

import app.settings.ConfigurationModel;
import app.settings.CredentialFields;
import app.update.CryptoKeyFileType;
import ct.files.FileType;

import com.brabevex.kafkio.gui.preferences.PreferenceSettings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import lombok.Generated;

public final class KerberosPreferences implements PreferenceSettings {

    private final StringProperty krb5Path = new SimpleStringProperty("");

    private final StringProperty realm = new SimpleStringProperty("");

    private final StringProperty kdc = new SimpleStringProperty("");

    private final DialogHost fileChooserService;

    private final ConfigurationModel appConfig;

    private final CredentialFields kerberosConfig;

    private String savedKrb5Path;

    private String savedRealm;

    private String savedKdc;

    public KerberosPreferences(DialogHost fileChooserService, ConfigurationModel appConfig) {
        this.fileChooserService = fileChooserService;
        this.appConfig = appConfig;
        this.kerberosConfig = appConfig.getCredentials();
    }

    @Override
    public void load() {
        savedKrb5Path = kerberosConfig.getUsername();
        savedRealm = kerberosConfig.getPassword();
        savedKdc = kerberosConfig.getRealm();

        krb5Path.setValue(savedKrb5Path);
        realm.setValue(savedRealm);
        kdc.setValue(savedKdc);

    }

    @Override
    public void save() {
        kerberosConfig.setUsername(krb5Path.getValue());
        kerberosConfig.setPassword(realm.getValue());
        kerberosConfig.setRealm(kdc.getValue());
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public List<String> validate() {

        var result = new ArrayList<String>();

        if(!equalsNullSafe(savedKrb5Path, krb5Path.getValue())) {
            result.add(Messages.translate("Kerberos configuration changed"));

        } else if (!equalsNullSafe(savedRealm, realm.getValue())) {
            result.add(Messages.translate("Kerberos configuration changed"));

        } else if (!equalsNullSafe(savedKdc, kdc.getValue())) {
            result.add(Messages.translate("Kerberos configuration changed"));
        }

        return result;
    }

    private static boolean equalsNullSafe(String a, String b) {
        if(a == null && b == null) return true;
        else if (a == null || b == null) return false;
        else return a.equals(b);
    }

    public void browseKrb5Path() {

        String pathString = krb5Path.get();

        Path krb5FilePath;
        if(TextUtils.isNotBlank(pathString)){
            krb5FilePath = Path.of(pathString);
        } else {
            krb5FilePath = appConfig.getConnectionInfo().getLastBrowsedDirectory();
        }

        var spec = new FileChooserSpec.Builder()
                .addFileTypes(new FileType[]{CryptoKeyFileType.ANY_FILE})
                .setInitialDirectory(krb5FilePath)
                .build();

        fileChooserService.openFile(spec)
                .ifPresent(path ->{
                    krb5Path.set(path.toString());
                    appConfig.getConnectionInfo().setLastBrowsedDirectory(path);
                });

    }

    @Generated
    public StringProperty krb5PathProperty() {
        return this.krb5Path;
    }

    @Generated
    public StringProperty realmProperty() {
        return this.realm;
    }

    @Generated
    public StringProperty kdcProperty() {
        return this.kdc;
    }
}
