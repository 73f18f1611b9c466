/*
 * Shows one planned file copy as a row with a checkbox: the constructor stores the
 * FileCopyOrReplace, then ViewLoader loads the matching FXML with this VBox as root, which injects
 * the labels and runs initialize to fill them from that object.
 */
package com.brabevex.kafkio.gui.preferences.memorystick;

import com.airhacks.afterburner.views.ViewLoader;

import app.filecopy.FileCopyOrReplace;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import lombok.Getter;

public class FileRowView extends VBox {

    @FXML @Getter private CheckBox checkbox;

    @Getter private final FileCopyOrReplace fileReplace;

    @FXML
    private Label fileHeaderLbl;

    @FXML
    private Label fileDescriptionLbl;

    @FXML
    private Label originPathLbl;

    @FXML
    private Label willReplaceLbl;

    @FXML
    private Label destinationPathLbl;

    /**
     * The field must be set before load, because loading the FXML calls initialize, which reads
     * it.
     */
    public FileRowView(FileCopyOrReplace fileRepl) {
        this.fileReplace = fileRepl;
        ViewLoader.view(this).root(this).load();
    }

    @FXML
    private void initialize()
    {
         // Sizes use the %,d format, so 1234567 shows as "1,234,567 bytes" with the locale's
         // grouping mark.
         fileHeaderLbl.setText(fileReplace.getFileName().toString());

         //noinspection HardCodedStringLiteral
         fileDescriptionLbl.setText(fileReplace.getFileDescription());

         //noinspection HardCodedStringLiteral
        originPathLbl.setText(
                fileReplace.getOrigin().toAbsolutePath() +
                " (" + "%,d".formatted((fileReplace.getOriginSize())) + " bytes)"
        );


        //noinspection HardCodedStringLiteral
        destinationPathLbl.setText(
                fileReplace.getDestination().toAbsolutePath() +
                        " (" + "%,d".formatted((fileReplace.getDestinationSize())) + " bytes)"
        );

    }
}
