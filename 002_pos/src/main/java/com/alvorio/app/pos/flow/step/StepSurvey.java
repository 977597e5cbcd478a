/*
 * Picks which surveys apply to the current shop cart and collects their mask IDs, split into sale
 * and transaction survey IDs. calcMasks walks the configured survey list and keeps enabled surveys
 * whose type matches the one given to the constructor. It then checks the sale or transaction
 * rules, the product or product-tag rights and, for repeating transaction surveys, a per-survey
 * counter. doStepNeeded reruns calcMasks on each check, so the step is shown only when at least
 * one mask was found. updateFrequencyStatistics must be called separately to advance the counters
 * that calcMasks reads.
 */
package com.alvorio.app.pos.flow.step;

import com.alvorio.cl.JvArray;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.ticket.dataobject.DOEntityRight;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.DOSurvey;
import com.alvorio.ticket.library.SnappUtils;
import com.alvorio.ticket.lookup.LkSN;
import com.alvorio.ticket.lookup.LkSNEntityType;
import com.alvorio.ticket.lookup.LkSNSurveySaleType;
import com.alvorio.ticket.lookup.LkSNSurveyType;
import com.alvorio.ticket.lookup.LkSNTransactionType;

import java.util.ArrayList;
import java.util.HashMap;

public class StepSurvey extends Step
{
  /**
   * Survey ID to the number of times updateFrequencyStatistics counted that survey; it lives as
   * long as this step object, across carts.
   */
  private final HashMap<String, Integer> map = new HashMap<String, Integer>();
  private final LookupItem surveyType;
  /**
   * Transaction surveys with Frequency above 1 that passed the rules in the last calcMasks,
   * whether or not their turn came up; updateFrequencyStatistics counts these.
   */
  private final ArrayList<DOSurvey> statSurveys = new ArrayList<DOSurvey>();
  private String[] maskIDs = new String[0];
  private String[] tranSurveyIDs = new String[0];
  private String[] saleSurveyIDs = new String[0];

  public StepSurvey(LookupItem surveyType)
  { this.surveyType = surveyType; }

  /**
   * Recomputes every result from scratch; only Sale and Transaction surveys can be accepted,
   * because any other type leaves accept false.
   */
  public void calcMasks()
  {
    this.statSurveys.clear();
    this.maskIDs = new String[0];
    this.tranSurveyIDs = new String[0];
    this.saleSurveyIDs = new String[0];

    // A cart without an account counts as a straight sale; with one it is treated as a
    // reservation.
    boolean straight = this.getShopCart().AccountId.isNull();

    String[] productIDs = SnappUtils.recursiveGetShopCartProductIDs(this.getShopCart().Items);
    // The pseudo-ID for the product entity type is added, so a survey right on that pseudo-ID
    // matches any cart.
    String[] allProductIDs = { SnappUtils.encodeLookupPseudoId(LkSN.EntityType, LkSNEntityType.ProductType) };
    allProductIDs = JvArray.add(productIDs, allProductIDs);

    // Transaction type
    LookupItem transactionType = getShopCart().Transaction.TransactionType.getLkValue();
    if (transactionType == null)
      transactionType = LkSNTransactionType.Normal;

    for(DOSurvey survey : CFG.getSurveySetup().SurveyList)
    {
      if (survey.Enabled.getBoolean() && survey.SurveyType.isLookup(this.surveyType))
      {
        boolean accept = false;

        // Sale and Transaction need check rules
        if (survey.SurveyType.isLookup(LkSNSurveyType.Sale))
        {
          // A sale survey matches when its sale type is All or equals this cart's kind, e.g. a
          // cart with an account accepts All or Reservation.
          LookupItem[] validTypes = new LookupItem[]{ LkSNSurveySaleType.All, straight ? LkSNSurveySaleType.StraightSale : LkSNSurveySaleType.Reservation };
          if (survey.SaleRules.SaleType.isLookup(validTypes))
            accept = true;
        }
        else if (survey.SurveyType.isLookup(LkSNSurveyType.Transaction))
        {
          int[] types = survey.TransactionRules.TransactionTypes.getArray();
          // An empty transaction-type list accepts every transaction type.
          if (JvArray.isEmpty(types) || JvArray.contains(transactionType.getCode(), types))
            accept = true;
        }

        if (accept)
        {
          // Check if survey applies for any product
          String[] tagIDs = new String[0];
          accept = false;

          // A direct product match stops the loop early, so tags from rights after it are not
          // collected, but they are not needed then.
          for(DOEntityRight right : survey.RightList)
          {
            if (right.UsrEntityType.isLookup(LkSNEntityType.Tag_ProductType))
              tagIDs = JvArray.add(right.UsrEntityId.getString(), tagIDs);
            else if (JvArray.contains(right.UsrEntityId.getString(), allProductIDs))
            {
              accept = true;
              break;
            }
          }

          // No product -> Check if any product has a tag that's common with one of the survey tags
          if (!accept && tagIDs.length > 0)
          {
            for(String productId : productIDs)
            {
              // Only reached when no right matched a product directly; each cart product is loaded
              // to compare its tags with the survey's tag rights.
              DOEnt_Product entProd = OC.getSync(DOEnt_Product.class, productId);
              DOProduct prod = entProd.Product;

              if (JvArray.intersect(tagIDs, prod.TagIDs.getArray()).length > 0)
              {
                accept = true;
                break;
              }
            }
          }
        }

        // Need frequency
        if (accept && survey.SurveyType.isLookup(LkSNSurveyType.Transaction) && survey.Frequency.getInt() > 1)
        {
          this.statSurveys.add(survey);

          Integer cnt = this.map.get(survey.SurveyId.getString());
          if (cnt == null)
            cnt = 0;

          // The survey fires when the count is a multiple of Frequency: with Frequency 3, counts 0
          // and 3 accept while 1 and 2 reject.
          accept = (cnt % survey.Frequency.getInt()) == 0;
        }

        if (accept)
        {
          // Masks from several accepted surveys are merged without duplicates.
          this.maskIDs = JvArray.distinct(JvArray.add(this.maskIDs, survey.MaskIDs.getArray()));

          if (survey.SurveyType.isLookup(LkSNSurveyType.Sale))
            this.saleSurveyIDs = JvArray.distinct(JvArray.add(survey.SurveyId.getString(), this.saleSurveyIDs));
          else if (survey.SurveyType.isLookup(LkSNSurveyType.Transaction))
            this.tranSurveyIDs = JvArray.distinct(JvArray.add(survey.SurveyId.getString(), this.tranSurveyIDs));
        }
      }
    }
  }

  public String[] getMaskIDs()
  { return this.maskIDs; }

  public String[] getTranSurveyIDs()
  { return this.tranSurveyIDs; }

  public String[] getSaleSurveyIDs()
  { return this.saleSurveyIDs; }

  /**
   * Adds one to the counter of each survey kept by the last calcMasks, which moves the frequency
   * cycle forward.
   */
  public void updateFrequencyStatistics()
  {
    for(DOSurvey survey : this.statSurveys)
    {
      String surveyId = survey.SurveyId.getString();
      Integer cnt = this.map.get(surveyId);
      this.map.put(surveyId, cnt == null ? 1 : cnt + 1);
    }
  }

  @Override
  protected boolean doStepNeeded(boolean forward)
  {
    this.calcMasks();
    return this.getMaskIDs().length != 0;
  }
}
