package app.files;

import app.model2.AppConstants;
import app.model2.DrawableIds;
import app.util.MediaTypes;

/**
 * The checks run in this order and the first match wins, so a name matching several MediaTypes
 * predicates gets the earliest icon. A name matching none gets iconDefault.
 */
public abstract class FileTypeResolver
{
    public static String getLabel(int resourceID)
    {
        // AppConstants.appContext must already be set.
        return AppConstants.appContext.getString(resourceID);
    }

    public static int getFileTypeIcon(String filename)
    {
        int drawableId = DrawableIds.iconDefault;

        if( MediaTypes.isPdf(filename) )
            drawableId = DrawableIds.iconPdf;
        else if( MediaTypes.isImage(filename) )
            drawableId = DrawableIds.iconImage;
        else if( MediaTypes.isVideo(filename) )
            drawableId = DrawableIds.iconVideo;
        else if( MediaTypes.isAudio(filename) )
            drawableId = DrawableIds.iconAudio;
        else if( MediaTypes.isText(filename) )
            drawableId = DrawableIds.iconText;
        else if( MediaTypes.isWord(filename) )
            drawableId = DrawableIds.iconWord;
        else if( MediaTypes.isSpreadsheet(filename) )
            drawableId = DrawableIds.iconSpreadsheet;
        else if( MediaTypes.isPresentation(filename) )
            drawableId = DrawableIds.iconPresentation;
        else if( MediaTypes.isKeynote(filename) )
            drawableId = DrawableIds.iconKeynote;
        else if( MediaTypes.isNumbers(filename) )
            drawableId = DrawableIds.iconNumbers;
        else if( MediaTypes.isPages(filename) )
            drawableId = DrawableIds.iconPages;
        else if( MediaTypes.isArchive(filename) )
            drawableId = DrawableIds.iconArchive;
        else if( MediaTypes.isHtml(filename) )
            drawableId = DrawableIds.iconHtml;
        else if( MediaTypes.isEpub(filename) )
            drawableId = DrawableIds.iconEpub;
        else if( MediaTypes.isApk(filename) )
            drawableId = DrawableIds.iconApk;

        return drawableId;
    }
}
