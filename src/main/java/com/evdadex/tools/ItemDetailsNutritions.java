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
  public void DisplayItem (String ItemId, Serializable[] data, Serializable[] header, String imageURL, String Type)
  {
    // For UPC items the ItemId is the code used to build the nutrition page URL. Other types load
    // "about:blank".
    if (Type.equals ("UPC")) {
      imageURL = NomenclatureServer.GetUPCNutritionsURL (ItemId);
      super.DisplayItem (ItemId, data, header, imageURL, Type);
    } else {
      super.DisplayItem (ItemId, data, header, "about:blank", Type);
    }
  }
}
