package com.evdadex.tools;

import com.evdadex.common.api.NomenclatureServer;

import java.io.Serializable;

public class ItemDetailsNutritions extends ItemDetailsWeb {
  public ItemDetailsNutritions ()
  {
    title = "Nutritions";
    doSpeak = true;
  }

  @Override
  public void DisplayItem (String Title, Serializable[] data, Serializable[] header, String imageURL, String Type)
  {
    // For UPC items the Title is the code used to build the nutrition page URL. Other types load
    // "about:blank".
    if (Type.equals ("UPC")) {
      imageURL = NomenclatureServer.GetUPCNutritionsURL (Title);
      super.DisplayItem (Title, data, header, imageURL, Type);
    } else {
      super.DisplayItem (Title, data, header, "about:blank", Type);
    }
  }
}
