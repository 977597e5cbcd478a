/*
 * A dialog for choosing which optional materials, and which alternative in each material group, go
 * into one detail of a shop-cart item. createPref reads the item's product and turns its materials
 * into preference fields, seeding each from the detail's saved selection or from the product
 * defaults. The root editor sits in a sliding panel: picking a list field slides in its option
 * list, and clicking an option writes it back and slides home. OK rebuilds the detail's
 * SelectedMaterialList from the fields; Cancel closes without touching it.
 */
package com.alvorio.app.pos.ui.shopcart;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.VgsDef;
import com.alvorio.entity.dataobject.DOEnt_Product;
import com.alvorio.library.CFG;
import com.alvorio.library.OC;
import com.alvorio.ticket.dataobject.DOProduct;
import com.alvorio.ticket.dataobject.DOSelectedMaterial;
import com.alvorio.ticket.dataobject.DOShopCart;
import com.alvorio.ui.BoardDialogBase;
import com.alvorio.ui.BoardDialogTitle;
import com.alvorio.vcl.DOPref;
import com.alvorio.vcl.JvAction;
import com.alvorio.vcl.JvAppleBtn;
import com.alvorio.vcl.JvComponent;
import com.alvorio.vcl.JvGridLayout;
import com.alvorio.vcl.JvPrefAdapter;
import com.alvorio.vcl.JvSlidablePanel;
import com.alvorio.vcl.JvTouchScrollPane;
import com.alvorio.vcl.pref.JvPrefEditorBase;
import com.alvorio.vcl.pref.JvPrefEditorComplex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

public class FrmBOM extends BoardDialogBase {
	/**
	 * Width of the dialog in button units, and also the column count of the footer grid that
	 * places the OK and Cancel buttons.
	 */
	private final int cols = 8;
	private final int rows = 7;

	private final JvTouchScrollPane pScroll = new JvTouchScrollPane(this);
	private final BoardDialogTitle pHeader =
		new BoardDialogTitle(this, null, CFG.getLang().Product.BillOfMaterials.getText());
	private final JvSlidablePanel pSlide = new JvSlidablePanel(this, pScroll);
	private final JvComponent pFooter = new JvComponent(this);

	private final JvAction aOk = new OkAction(this);
	private final JvAction aCancel = new CancelAction(this);

	/**
	 * Caches one scroll pane per editor, so an option list that is opened again reuses the pane
	 * made the first time.
	 */
	private final Map<JvComponent, JvTouchScrollPane> mapScroll = new HashMap<>();
	private final DOShopCart.DOShopCartItem item;
	private final DOShopCart.DOShopCartItem.DOShopCartItemDetail detail;
	private final JvPrefEditorComplex pPref;
	/**
	 * The editor now on screen; it equals pPref only while the root list is shown, and prefAdapter
	 * relies on that to tell root clicks from option clicks.
	 */
	private JvPrefEditorBase pActivePref = null;

	public FrmBOM(IvHR owner, DOShopCart.DOShopCartItem item, DOShopCart.DOShopCartItem.DOShopCartItemDetail detail) {
		super(owner);

		this.item = item;
		this.detail = detail;

		pPref = createPref();

		pActivePref = pPref;

		setLayout(new BorderLayout());
		add(pHeader, BorderLayout.NORTH);
		add(pSlide, BorderLayout.CENTER);
		add(pFooter, BorderLayout.SOUTH);

		int size = VgsDef.BoardBtn.ButtonSize;
		// Height is a fixed six button sizes, not the rows value.
		Dimension dim = new Dimension(size * cols, size * 6);

		pSlide.setPreferredSize(dim);
		pScroll.setPreferredSize(dim);
		pScroll.setContent(pPref);

		pFooter.setPreferredSize(0, size);
		pFooter.setLayout(new JvGridLayout(cols, 1));
		pFooter.add(JvGridLayout.encode(2, 0, 2, 1), new JvAppleBtn(this, aOk));
		pFooter.add(JvGridLayout.encode(4, 0, 2, 1), new JvAppleBtn(this, aCancel));
	}

	public static void execute(
		DOShopCart.DOShopCartItem item,
		DOShopCart.DOShopCartItem.DOShopCartItemDetail detail) {
		// Opened with no owner; the call shows the dialog.
		FrmBOM frm = new FrmBOM(null, item, detail);
		frm.showDialog();
	}

	// Check if a material is included in the final product.
	private boolean isMaterialIncluded(DOProduct.DOMaterial material) {
		// An undefined list means no choice was ever saved, so the product's default Included flag
		// decides; once defined, only an entry with the same ProductBOMId counts.
		if (detail.SelectedMaterialList.isUndefined())
			return material.Included.getBoolean();

		for (DOSelectedMaterial selmat : detail.SelectedMaterialList) {
			if (selmat.ProductBOMId.isSameString(material.ProductBOMId))
				return true;
		}

		return false;
	}

	// Find which one of the alternative 'variants' of a material is included.
	private DOProduct.DOMaterial findIncludedAltMaterial(DOProduct.DOMaterial material) {
		// With no saved choice, the first alternative flagged Included wins, or null if none is.
		if (detail.SelectedMaterialList.isUndefined()) {
			for (DOProduct.DOMaterial altMaterial : material.AltMaterialList)
				if (altMaterial.Included.getBoolean())
					return altMaterial;
			return null;
		}

		// With a saved choice, the entry for this BOM line names a MaterialProductId, which is
		// matched against the alternatives; a group with no entry, or an entry naming no listed
		// alternative, gives null.
		for (DOSelectedMaterial selmat : detail.SelectedMaterialList) {
			if (selmat.ProductBOMId.isSameString(material.ProductBOMId)) {
				for (DOProduct.DOMaterial altMaterial : material.AltMaterialList)
					if (altMaterial.MaterialProductId.isSameString(selmat.MaterialProductId))
						return altMaterial;
				return null;
			}
		}

		return null;
	}

	private JvPrefEditorComplex createPref() {
		DOPref pref = new DOPref();
		DOPref.DOField field;

		// Loads the product entity synchronously by the item's ProductId, so the fields follow the
		// product's current material list.
		DOProduct prod = ((DOEnt_Product) OC.getSync(DOEnt_Product.class, item.ProductId.getString()))
			.Product;

		field = pref.Fields.add();
		field.Type.setInt(JvPrefEditorBase.TYPE_CATEGORY);
		field.Title.setString(CFG.getLang().Common.Options.getText());

		for (DOProduct.DOMaterial material : prod.MaterialList) {
			// Group materials become list-pick fields and optional ones become switches; any other
			// material gets no field, so OK never writes it into the selection.
			if (material.GroupItem.getBoolean()) {
				field = pref.Fields.add();
				field.Type.setInt(JvPrefEditorBase.TYPE_LIST_PICK);
				field.ID.assign(material.ProductBOMId);
				field.Title.setString(material.GroupName.getNullString());

				if (field.Title.isNull())
					field.Title.setString(CFG.getLang().Common.PickAnOption.getText());

				DOProduct.DOMaterial incAltMaterial = findIncludedAltMaterial(material);
				// With no included alternative, the field keeps no StoredValue, and OK then saves
				// no entry for this group.
				if (incAltMaterial != null) {
					field.StoredValue.assign(incAltMaterial.MaterialProductId);
					field.DisplayValue.assign(incAltMaterial.MaterialProductName);
				}

				for (DOProduct.DOMaterial alt : material.AltMaterialList) {
					DOPref.DOField.DOListItem item = field.Items.add();
					item.ItemID.assign(alt.MaterialProductId);
					item.ItemCaption.assign(alt.MaterialProductName);
				}
			} else if (material.Optional.getBoolean()) {
				field = pref.Fields.add();
				field.Type.setInt(JvPrefEditorBase.TYPE_SWITCH);
				field.ID.assign(material.ProductBOMId);
				field.Title.assign(material.MaterialProductName);
				// String concatenation yields "true" or "false", the same text OK compares
				// against.
				field.StoredValue.setString("" + isMaterialIncluded(material));
			}
		}

		JvPrefEditorComplex pPref = new JvPrefEditorComplex(this, CFG.getLang(), null, null);
		pPref.setFields(pref.Fields.getItems());
		pPref.addPrefListener(prefAdapter);
		return pPref;
	}

	/**
	 * Field initializers run before the constructor body, so this adapter already exists when the
	 * constructor calls createPref.
	 */
	private final JvPrefAdapter prefAdapter = new JvPrefAdapter(this) {
		@Override
		public void fieldClicked(JvPrefEditorBase.FieldBean fb) {
			// While an option list is shown, the clicked field is one option: its ID and Title
			// become the stored and display values of the group field that list edits, and the
			// view slides back to the root.
			if (pActivePref != pPref) {
				pActivePref.getField().StoredValue.assign(fb.field.ID);
				pActivePref.getField().DisplayValue.assign(fb.field.Title);
				setActivePref(pPref, JvSlidablePanel.AnimationEffect.L2R);
			} else {
				// At the root only list-pick fields open a sub-editor; switches are left to change
				// their value in place.
				if (fb.field.Type.getInt() == JvPrefEditorBase.TYPE_LIST_PICK)
					setActivePref(fb.editor, JvSlidablePanel.AnimationEffect.R2L);
			}
		}
	};

	private void setActivePref(JvPrefEditorBase pEditor, JvSlidablePanel.AnimationEffect ae) {
		JvTouchScrollPane pScrollPane = mapScroll.get(pEditor);

		if (pScrollPane == null) {
			pScrollPane = new JvTouchScrollPane(this, pEditor);
			mapScroll.put(pEditor, pScrollPane);
		}

		// The listener is attached on each activation, and readData refreshes the editor from its
		// field before it slides in.
		pEditor.addPrefListener(prefAdapter);
		pEditor.readData();
		pSlide.slide(pScrollPane, ae);
		pActivePref = pEditor;
	}

	private class OkAction extends JvAction {
		public OkAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf00c");
		}

		@Override
		public void execute(ActionEvent e) {
			// The list is cleared first, so the saved selection holds exactly what the fields show
			// now.
			detail.SelectedMaterialList.empty();

			for (DOPref.DOField field : pPref.getFields()) {
				if (field.Type.getInt() == JvPrefEditorBase.TYPE_SWITCH) {
					// A switch that is on saves only its ProductBOMId, which is what
					// isMaterialIncluded looks for.
					if (field.StoredValue.isSameString("true")) {
						DOSelectedMaterial selmat = detail.SelectedMaterialList.add();
						selmat.ProductBOMId.assign(field.ID);
					}
				} else {
					// A group saves its ProductBOMId plus the chosen alternative's
					// MaterialProductId, which findIncludedAltMaterial matches on.
					if (!field.StoredValue.isNull()) {
						DOSelectedMaterial selmat = detail.SelectedMaterialList.add();
						selmat.ProductBOMId.assign(field.ID);
						selmat.MaterialProductId.assign(field.StoredValue);
					}
				}
			}

			hideDialog();
		}
	}

	private class CancelAction extends JvAction {
		public CancelAction(IvHR owner) {
			super(owner);
			setIconName("font-awesome-\uf00d");
		}

		@Override
		public void execute(ActionEvent e) {
			hideDialog();
		}
	}
}
