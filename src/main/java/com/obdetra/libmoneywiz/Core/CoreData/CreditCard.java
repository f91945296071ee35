/*
 * Describes a payment card linked by id to an account, with holder, number, security code, expiry,
 * type and an optional custom image path. The type is an index 0..15 into two parallel arrays, one
 * of display names and one of drawable names, which the static helpers and toString read.
 * creditCardIcon prefers the image file and otherwise resolves the drawable for the type through
 * the app context. objectDataXML serializes the card for sync and looks the account up by id to
 * emit its GID.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.DatabaseLayer;
import com.obdetra.libmoneywiz.Core.Sync.SyncObject;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.Log;
import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CreditCard extends SyncObject implements Serializable 
{
	private static final long serialVersionUID = 6924031862357336108L;
	/**
	 * Display names indexed by type; their order and length (16) must match CreditCardTypeEnum and
	 * the icon array.
	 */
	private final static String[] sCreditCardNames = new String[]{"None",
																  "Visa",
																  "Visa Debit",
																  "Visa Electron",
																  "MasterCard",
																  "American Express",
																  "Discover",
																  "Maestro",
																  "Diners Club",
																  "China UnionPay",
																  "InstaPayment",
																  "JCB",
																  "Laser",
																  "Solo",
																  "Switch",
																  "MasterCard Debit"};
	
	/**
	 * Drawable resource names, parallel to the names array by type index.
	 */
	private final static String[] sCreditCardIconsFilename = new String[]{"cc_none",
		  "cc_visa",
		  "cc_visa_debit",
		  "cc_visa_electron",
		  "cc_mastercard",
		  "cc_american_express",
		  "cc_discover",
		  "cc_maestro",
		  "cc_diners_club",
		  "cc_china_unionpay",
		  "cc_instapayments",
		  "cc_jcb",
		  "cc_laser",
		  "cc_solo",
		  "cc_switch",
		  "cc_mastercard_debit"};
  
	/**
	 * Orders by database id; both ids must be set.
	 */
	public  final static Comparator<CreditCard> comparator = 
		new Comparator<CreditCard>()
		{
			@Override
			public int compare(CreditCard _cc0, CreditCard _cc1)
			{
				return _cc0.getId().compareTo(_cc1.getId());
			}
		};
	
	public static final class CreditCardTypeEnum 
	{	
		public final static int CreditCardTypeNone             =  0;
		
		public final static int CreditCardTypeVisa             =  1,
								CreditCardTypeVisaDebit        =  2,
								CreditCardTypeVisaElectron     =  3;
		
		public final static int CreditCardTypeMasterCard       =  4;
		
		public final static int CreditCardTypeAmericanExpress  =  5;
		public final static int CreditCardTypeDiscoverCard     =  6;
		public final static int CreditCardTypeMaestro          =  7;
		
		public final static int CreditCardTypeDinersClub       =  8;
		
		public final static int CreditCardTypeChinaUnionPay    =  9;
		public final static int CreditCardTypeInstaPayment     = 10;
		
		public final static int CreditCardTypeJCB              = 11;
		public final static int CreditCardTypeLaser            = 12;
		public final static int CreditCardTypeSolo             = 13;
		public final static int CreditCardTypeSwitch           = 14;
		
		public final static int CreditCardTypeMasterCardDebit  = 15;
		
		/**
		 * Number of types, used as the array size and as the exclusive upper bound for valid
		 * types.
		 */
		public final static int CreditCardTypesCount           = 16;
	}
	
	private Long    accountId;
	private String  ccvCode;
	private Date    dateGID;
	private Date    expireDate;
	private Long    id;
	private Integer type;     
	
	private String holderName,
				   number,
				   imageURL;
	
	private Integer displayOrder;
	
	public boolean objectWasUpdated;
	
	public static Bitmap creditCardsIconForType(int _type)
	{
	    // Out-of-range types fall back to index 0: for example, 16 or -1 both load cc_none, while
	    // 4 loads cc_mastercard.
	    String mDrawableName =  sCreditCardIconsFilename[_type > CreditCard.CreditCardTypeEnum.CreditCardTypeNone && _type < CreditCard.CreditCardTypeEnum.CreditCardTypesCount? _type : 0];
	    // Looks the drawable up by name at runtime; getIdentifier returns 0 when no resource has
	    // that name.
	    int resID = AppDelegate.getContext().getResources().getIdentifier(mDrawableName , "drawable", AppDelegate.getContext().getPackageName());
	    
		return BitmapFactory.decodeResource(AppDelegate.getContext().getResources(), resID);

		
	}
	
	public static final String[] creditCardsNames()
	{	
		// Returns the shared static array itself, so any change a caller makes is seen everywhere.
		return sCreditCardNames;
	}
	
	/**
	 * Builds [0, 1, ..., 15], one entry per type, in the same order as creditCardsNames.
	 */
	public static final int[] creditCardsTypes()
	{
		int[] types = new int[CreditCard.CreditCardTypeEnum.CreditCardTypesCount];

		for (int t =0; t< CreditCard.CreditCardTypeEnum.CreditCardTypesCount; t++)
		{
			types[t] = t;	
		}
        return types;
	}
	
	public CreditCard ()
	{
		super();
		
		objectWasUpdated = false;
		
		id            = null;
		
		holderName    = null;
		number        = null;
		ccvCode       = null;
		
		// dateGID defaults to the creation time, and type None with display order 0 keeps getType
		// and getDisplayOrder non-null.
		dateGID       = new Date();
		type          = CreditCard.CreditCardTypeEnum.CreditCardTypeNone;
		
		displayOrder  = 0;
		
		accountId     = null;
		expireDate    = null;
		imageURL      = null;
	}
	
	public Bitmap creditCardIcon()
	{
		// A null or empty imageURL falls back to the built-in icon for the type; any other value
		// is read as a file path.
		if (imageURL == null || imageURL.equals(""))
		{
			return creditCardsIconForType(type);
		}	
		else
		{
			
			Bitmap bmp = null;
			
			try
			{
				// decodeFile returns null for a missing or undecodable file, and any thrown
				// exception is logged, so callers must handle a null bitmap.
				bmp = BitmapFactory.decodeFile(imageURL);
				
			} catch (Exception e)
			{   
				Log.e("error", "error loading picture from " + imageURL);
			}
			return bmp;
		}
	}
	
	@Override
	public boolean equals(Object _creditCard)
	{
		if (_creditCard == null)
		{
			return false;
		}
		
		if(_creditCard == this)
		{
			   return true;
		}
		
		if (!(_creditCard instanceof CreditCard))
		{
			return false;
		}
	
		return ((CreditCard)_creditCard).getId().longValue() == getId().longValue();
	}
	
	public Account getAccount()
	{
		return  DatabaseLayer.getSharedLayer().getAccountById(accountId);
	}
	
	public Long getAccountId()
	{
		return accountId;
	}
	
	public String getCcvCode()
	{
		return ccvCode;
	}
	
	public Date getDateGID()
	{
		return  dateGID;
	}
	
	public Integer getDisplayOrder()
	{
		return displayOrder;
	}
	
	public Date getExpiryDate()
	{
		return expireDate;
	}
	
	public String getHolderName()
	{
		return holderName;
	}
	
	public Long getId()
	{
		return id;
	}
	
	public String getImageURL()
	{
		return imageURL;
	}
	
	public String getNumber()
	{
		return number;
	}
	
	public Integer getType()
	{
		return type;
	}
	
	/**
	 * Wraps imageURL in one Image and returns its bitmap; since the Image is always created, the
	 * list always has exactly one element, whose content depends on Image.imageData.
	 */
	public List<Bitmap> imagesArray()
	{

		  List<Image>  allImages    = new ArrayList();
		  List<Bitmap> bitmapImages = new ArrayList();
		  
		  Image pImage = new Image(null, imageURL, null, null);
		  
		  if (pImage != null)
		  {
			  allImages.add(pImage);
		  }
		  
		  for (Image pImage1 : allImages)
		  {
			  bitmapImages.add(pImage1.imageData());
		  }
		  
		  return bitmapImages;
	}
	
	
	@Override
	public String objectDataXML() 
	{
	    // Locale.US keeps the %d digits ASCII. Number, holder name, image URL and GID pass through
	    // addXMLSpecialChars. The account GID is empty when no account resolves, and getAccount is
	    // looked up twice.
	    String xml = String.format(Locale.US, "<objectData objectGID='%s' type='%d' number='%s' holder_name='%s' expire_date='%s' ccv_code='%s' image_url='%s' account_gid='%s' display_order='%d'>",
	    							URLHelper.addXMLSpecialChars(GID),
	    							this.getType(),
	    							URLHelper.addXMLSpecialChars(number),
	    							URLHelper.addXMLSpecialChars(getHolderName()),
	    							DateHelper.dateToString(expireDate, "yyyy-MM-dd HH:mm:ss Z"),
	    										  ccvCode,
	    							 URLHelper.addXMLSpecialChars(imageURL),
	    							 (getAccount() != null ? getAccount().getGID() : ""),
	    							 displayOrder);
	   
	    // The element is closed straight after its attributes, so it has no child content.
	    xml = xml + "</objectData>";
	    
	    return xml;
	}
	
	public void setAccountId(Long _accountId)
	{
		accountId = _accountId;
	}
	
	public void setCcvCode(String _ccvCode)
	{
		ccvCode = _ccvCode;
	}
	
	public void setDateGID(Date _date)
	{
		dateGID = _date;
	}
	
	public void setDisplayOrder(Integer _displayOrder)
	{
		displayOrder = _displayOrder;
	}
	
	public void setExpireDate(Date _expireDate)
	{
		expireDate = _expireDate;
	}
	
	public void setHolderName(String _holderName)
	{
		holderName = _holderName;
	}
	
	public void setId(Long _id)
	{
		id = _id;
	}
	
	public void setImageURL(String _imageURL)
	{
		imageURL = _imageURL;
	}
	
	public void setNumber(String _number)
	{
		number = _number;
	}
	
	public void setType(Integer _type)
	{
		type = _type;
	}
	
	@Override
	public String toString()
	{
		// Indexes the names array with the raw type, so the type must be 0..15; an unset expireDate
		// prints as null.
		return String.format(Locale.US, "Card type %s; Disp order: %d; Expiry date %s", creditCardsNames()[getType()], displayOrder, expireDate);
	}
}
