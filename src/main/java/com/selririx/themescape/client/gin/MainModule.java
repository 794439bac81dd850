/*
 * Configures the GIN injector for the client side of the application. configure() installs GWTP's
 * DefaultModule with ThemescapePlaceManager, then binds singletons for core services, models and
 * DTO collections. It then calls one install method per screen area, and each binds that area's
 * views, presenters, layout models and grid resources. Many keys share a type and are told apart
 * by @Named strings, so the name at an injection point must match the one bound here. The long run
 * of @Provides methods hands out tuning values read from URL parameters with fixed fallbacks, and
 * a few of them use those parameters to choose behavior, such as the elevation level, a date
 * format or the animation duration.
 */
package com.selririx.themescape.client.gin;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.inject.client.AsyncProvider;
import com.google.gwt.inject.client.assistedinject.GinFactoryModuleBuilder;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.user.cellview.client.DataGrid;
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Named;
import com.google.inject.name.Names;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.gwtplatform.mvp.client.annotations.DefaultPlace;
import com.gwtplatform.mvp.client.gin.AbstractPresenterModule;
import com.gwtplatform.mvp.client.gin.DefaultModule;
import com.selririx.themescape.client.api.GridColumnLayoutModel;
import com.selririx.themescape.client.api.ThemeScape;
import com.selririx.themescape.client.api.impl.AssistedCursorFactory;
import com.selririx.themescape.client.api.impl.AssistedOptionFactory;
import com.selririx.themescape.client.api.impl.CachedOptionFactory;
import com.selririx.themescape.client.api.impl.ContentItemSelectionImpl;
import com.selririx.themescape.client.api.impl.DockLayoutModelImpl;
import com.selririx.themescape.client.api.impl.GridColumnLayoutModelImpl;
import com.selririx.themescape.client.api.impl.LayoutManagerImpl;
import com.selririx.themescape.client.api.impl.MouseModeRenderer;
import com.selririx.themescape.client.api.impl.OptionFactory;
import com.selririx.themescape.client.api.impl.SelectionModeRenderer;
import com.selririx.themescape.client.api.impl.SelectionPageImpl;
import com.selririx.themescape.client.api.impl.ThemeScapeImpl;
import com.selririx.themescape.client.api.impl.UndoManagerImpl;
import com.selririx.themescape.client.api.impl.ViewportImpl;
import com.selririx.themescape.client.command.CommandManager;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.ThemscapeDispatchAsync;
import com.selririx.themescape.client.fx.AnimatingTransitionController;
import com.selririx.themescape.client.fx.TransitionController;
import com.selririx.themescape.client.gin.annotations.Annotations;
import com.selririx.themescape.client.model.ContentItemColorModel;
import com.selririx.themescape.client.model.ContentItemSelectionModel;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.DTOSelectionModel;
import com.selririx.themescape.client.model.DocumentCollection;
import com.selririx.themescape.client.model.LayoutModel;
import com.selririx.themescape.client.model.NaturalOrderSelectionModel;
import com.selririx.themescape.client.model.OneToManyCollection;
import com.selririx.themescape.client.model.OrderPreservingSelectionModel;
import com.selririx.themescape.client.model.Parameters;
import com.selririx.themescape.client.model.Preferences;
import com.selririx.themescape.client.model.TopTenPage;
import com.selririx.themescape.client.model.ValueModel;
import com.selririx.themescape.client.model.ViewportModel;
import com.selririx.themescape.client.model.WritableCollection;
import com.selririx.themescape.client.model.WritableOneToManyCollection;
import com.selririx.themescape.client.mvp.common.AlertBox;
import com.selririx.themescape.client.mvp.common.AlertBoxPresenter;
import com.selririx.themescape.client.mvp.common.ConfirmBox;
import com.selririx.themescape.client.mvp.common.ConfirmBoxPresenter;
import com.selririx.themescape.client.mvp.common.DtoTableResources;
import com.selririx.themescape.client.mvp.copy.CopyDisplay;
import com.selririx.themescape.client.mvp.copy.CopyPresenter;
import com.selririx.themescape.client.mvp.copy.CopyView;
import com.selririx.themescape.client.mvp.doctable.DocTable;
import com.selririx.themescape.client.mvp.doctable.DocTableColumnLayout;
import com.selririx.themescape.client.mvp.doctable.DocTableDisplay;
import com.selririx.themescape.client.mvp.doctable.DocTableGridResources;
import com.selririx.themescape.client.mvp.doctable.DocTablePagerResources;
import com.selririx.themescape.client.mvp.doctable.DocTablePresenter;
import com.selririx.themescape.client.mvp.doctable.ExportDisplay;
import com.selririx.themescape.client.mvp.doctable.ExportPresenter;
import com.selririx.themescape.client.mvp.doctable.ExportTool;
import com.selririx.themescape.client.mvp.doctable.SelectionModePresenter;
import com.selririx.themescape.client.mvp.doctable.SelectionModeView;
import com.selririx.themescape.client.mvp.doctable.SortRenderer;
import com.selririx.themescape.client.mvp.groups.DocumentCell;
import com.selririx.themescape.client.mvp.groups.EditGroup;
import com.selririx.themescape.client.mvp.groups.EditGroupDisplay;
import com.selririx.themescape.client.mvp.groups.EditGroupPresenter;
import com.selririx.themescape.client.mvp.groups.GroupGridResources;
import com.selririx.themescape.client.mvp.groups.GroupTable;
import com.selririx.themescape.client.mvp.groups.GroupTableDisplay;
import com.selririx.themescape.client.mvp.groups.GroupTablePresenter;
import com.selririx.themescape.client.mvp.groups.GroupsGridColumnLayout;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.mvp.main.MainPresenter;
import com.selririx.themescape.client.mvp.main.MainView;
import com.selririx.themescape.client.mvp.options.ColorSchemeRender;
import com.selririx.themescape.client.mvp.options.CombineSetsRenderer;
import com.selririx.themescape.client.mvp.options.GridResolutionEnum;
import com.selririx.themescape.client.mvp.options.GridResolutionRender;
import com.selririx.themescape.client.mvp.options.LabelFontEnum;
import com.selririx.themescape.client.mvp.options.LabelFontRender;
import com.selririx.themescape.client.mvp.options.LabelSizeEnum;
import com.selririx.themescape.client.mvp.options.LabelSizeRender;
import com.selririx.themescape.client.mvp.options.OptionsDisplay;
import com.selririx.themescape.client.mvp.options.OptionsPresenter;
import com.selririx.themescape.client.mvp.options.OptionsView;
import com.selririx.themescape.client.mvp.publish.PublishDisplay;
import com.selririx.themescape.client.mvp.publish.PublishItemsDisplay;
import com.selririx.themescape.client.mvp.publish.PublishItemsTableView;
import com.selririx.themescape.client.mvp.publish.PublishItemsView;
import com.selririx.themescape.client.mvp.publish.PublishPresenter;
import com.selririx.themescape.client.mvp.publish.PublishSetupDisplay;
import com.selririx.themescape.client.mvp.publish.PublishSetupGridResources;
import com.selririx.themescape.client.mvp.publish.PublishSetupPresenter;
import com.selririx.themescape.client.mvp.publish.PublishSetupView;
import com.selririx.themescape.client.mvp.publish.PublishView;
import com.selririx.themescape.client.mvp.query.QueryDisplay;
import com.selririx.themescape.client.mvp.query.QueryPresenter;
import com.selririx.themescape.client.mvp.query.QueryView;
import com.selririx.themescape.client.mvp.snapshot.SnapshotDisplay;
import com.selririx.themescape.client.mvp.snapshot.SnapshotPresenter;
import com.selririx.themescape.client.mvp.snapshot.SnapshotView;
import com.selririx.themescape.client.mvp.timeslices.EditTimeSlice;
import com.selririx.themescape.client.mvp.timeslices.EditTimeSliceDisplay;
import com.selririx.themescape.client.mvp.timeslices.EditTimeSlicePresenter;
import com.selririx.themescape.client.mvp.timeslices.TimeSliceGridColumnLayout;
import com.selririx.themescape.client.mvp.timeslices.TimeSliceGridResources;
import com.selririx.themescape.client.mvp.timeslices.TimeSliceTable;
import com.selririx.themescape.client.mvp.timeslices.TimeSliceTableDisplay;
import com.selririx.themescape.client.mvp.timeslices.TimeSliceTablePresenter;
import com.selririx.themescape.client.mvp.timeslices.TimeSliceTreeManager;
import com.selririx.themescape.client.mvp.topics.DocumentDisplay;
import com.selririx.themescape.client.mvp.topics.DocumentGridColumnLayout;
import com.selririx.themescape.client.mvp.topics.DocumentPresenter;
import com.selririx.themescape.client.mvp.topics.DocumentView;
import com.selririx.themescape.client.mvp.topics.SummaryDisplay;
import com.selririx.themescape.client.mvp.topics.SummaryGridColumnLayout;
import com.selririx.themescape.client.mvp.topics.SummaryPresenter;
import com.selririx.themescape.client.mvp.topics.SummaryView;
import com.selririx.themescape.client.mvp.topics.TopicGridResources;
import com.selririx.themescape.client.mvp.topics.TopicSummaryGridResources;
import com.selririx.themescape.client.mvp.topics.TopicsDisplay;
import com.selririx.themescape.client.mvp.topics.TopicsGridColumnLayout;
import com.selririx.themescape.client.mvp.topics.TopicsPresenter;
import com.selririx.themescape.client.mvp.topics.TopicsView;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;
import com.selririx.themescape.client.mvp.viewport.ViewportPresenter;
import com.selririx.themescape.client.mvp.viewport.ViewportView;
import com.selririx.themescape.client.mvp.viewport.elevation.ElevationColorLevel;
import com.selririx.themescape.client.mvp.viewport.elevation.ErfElevationLevel;
import com.selririx.themescape.client.mvp.viewport.elevation.LinearAbsoluteElevationLevel;
import com.selririx.themescape.client.mvp.viewport.elevation.LinearRelativeElevationLevel;
import com.selririx.themescape.client.mvp.viewport.elevation.SigmoidElevationLevel;
import com.selririx.themescape.client.mvp.viewport.layer.CircleSelectionLayer;
import com.selririx.themescape.client.mvp.viewport.layer.ClumpSelectionLayer;
import com.selririx.themescape.client.mvp.viewport.layer.ContourLayer;
import com.selririx.themescape.client.mvp.viewport.layer.DocumentLayer;
import com.selririx.themescape.client.mvp.viewport.layer.FetchTime;
import com.selririx.themescape.client.mvp.viewport.layer.GridLayer;
import com.selririx.themescape.client.mvp.viewport.layer.LabelLayer;
import com.selririx.themescape.client.mvp.viewport.layer.Layer;
import com.selririx.themescape.client.mvp.viewport.layer.ManualSelectionLayer;
import com.selririx.themescape.client.mvp.viewport.layer.NullLayer;
import com.selririx.themescape.client.mvp.viewport.layer.SeaLayer;
import com.selririx.themescape.client.mvp.viewport.layer.ShadingLayer;
import com.selririx.themescape.client.place.ThemescapePlaceManager;
import com.selririx.themescape.client.place.ViewportAndSelectionPlace;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.resources.UrlParams;
import com.selririx.themescape.client.resources.scheme.ColorScheme;
import com.selririx.themescape.client.resources.scheme.ColorSchemeEnum;
import com.selririx.themescape.client.resources.scheme.Hills;
import com.selririx.themescape.client.selection.GroupSelection;
import com.selririx.themescape.client.selection.SelectionFactory;
import com.selririx.themescape.client.selection.SelectionMode;
import com.selririx.themescape.client.utils.BrowserUtils;
import com.selririx.themescape.client.utils.SingleAxisSortedArrayIndex;
import com.selririx.themescape.client.utils.SpatialIndex;
import com.selririx.themescape.client.widget.CellDisplay;
import com.selririx.themescape.client.widget.GridColumnLayout;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.ContourDTO;
import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.GroupDTO;
import com.selririx.themescape.shared.LabelDTO;
import com.selririx.themescape.shared.MapEntryDTO;
import com.selririx.themescape.shared.QueryOptions;
import com.selririx.themescape.shared.TimeSliceDTO;
import com.selririx.themescape.shared.TopicDTO;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * Extends GWTP's AbstractPresenterModule, which supplies the bindPresenter and
 * bindSingletonPresenterWidget helpers used by the install methods below.
 */
public class MainModule extends AbstractPresenterModule
{
    private static Logger logger = Logger.getLogger(MainModule.class.getName());

    /**
     * The resource helpers are protected, so a subclass module can override one to bind a
     * different resource class without touching configure; each is called from configure or from
     * an install method.
     */
    protected void bindGlobalResources()
    {
        // Untargetted singleton: every injection of Resources receives the same instance for the
        // life of the injector.
        bind(Resources.class).in(Singleton.class);
    }

    protected void bindMessages()
    {
        bind(UIMessages.class).in(Singleton.class);
    }

    protected void bindTopicGridResources()
    {
        // Grid views choose their CSS resources by injecting DataGrid.Resources with @Named; the
        // name here must match the one at the injection point, or injector creation reports a
        // missing binding.
        bind(DataGrid.Resources.class).annotatedWith(Names.named("topics")).to(TopicGridResources.class).in(Singleton.class);
    }
    
    protected void bindSummaryGridResources()
    {
        // Summary and document grids both point at TopicSummaryGridResources; scope belongs to the
        // named key, so "summary" and "document" each hold their own instance unless that class
        // declares a scope itself.
        bind(DataGrid.Resources.class).annotatedWith(Names.named("summary")).to(TopicSummaryGridResources.class).in(Singleton.class);
    }
    
    protected void bindDocumentGridResources()
    {
        bind(DataGrid.Resources.class).annotatedWith(Names.named("document")).to(TopicSummaryGridResources.class).in(Singleton.class);
    }
    
    protected void bindGroupGridResources()
    {
        bind(DataGrid.Resources.class).annotatedWith(Names.named("groups")).to(GroupGridResources.class).in(Singleton.class);
    }
    
    protected void bindGroupListResources()
    {
        // "grouplist" uses the shared DtoTableResources and sits beside the "groups" key that
        // bindGroupGridResources binds to GroupGridResources.
        bind(DataGrid.Resources.class).annotatedWith(Names.named("grouplist")).to(DtoTableResources.class).in(Singleton.class);
    }

    protected void bindTimeSliceGridResources()
    {
        bind(DataGrid.Resources.class).annotatedWith(Names.named("timeslices")).to(TimeSliceGridResources.class).in(Singleton.class);
    }
    
    protected void bindPublishSetupGridResources()
    {
        bind(DataGrid.Resources.class).annotatedWith(Names.named("pubsetup")).to(PublishSetupGridResources.class).in(Singleton.class);
    }

    protected void bindDocTableGridResources()
    {
        bind(DataGrid.Resources.class).annotatedWith(Names.named("doctable")).to(DocTableGridResources.class).in(Singleton.class);
    }

    protected void bindDocTablePagerResources()
    {
        // Same name "doctable" as the grid resources above, but a different type,
        // SimplePager.Resources, so the two keys do not collide.
        bind(SimplePager.Resources.class).annotatedWith(Names.named("doctable")).to(DocTablePagerResources.class).in(Singleton.class);
    }

    @Override
    protected void configure()
    {
        // DefaultModule wires GWTP's standard MVP services and makes ThemescapePlaceManager the
        // place manager.
        install(new DefaultModule(ThemescapePlaceManager.class));
        // GWTP injects this constant where the default place is requested; it must equal a place
        // token declared by a presenter proxy, or the default navigation finds no presenter.
        bindConstant().annotatedWith(DefaultPlace.class).to("vp-sel");
        
        bind(ViewportAndSelectionPlace.class).in(Singleton.class);
        
        // Interface-to-implementation singleton: code asking for ThemeScape gets the single
        // ThemeScapeImpl.
        bind(ThemeScape.class).to(ThemeScapeImpl.class).in(Singleton.class);
        // These concrete classes are bound without a target, so every injection of each class
        // shares one instance.
        bind(UndoManagerImpl.class).in(Singleton.class);
        bind(LayoutManagerImpl.class).in(Singleton.class);
        bind(ContentItemSelectionImpl.class).in(Singleton.class);
        bind(SelectionPageImpl.class).in(Singleton.class);
        
        bind(ViewportImpl.class).in(Singleton.class);
        
        // GinFactoryModuleBuilder generates an implementation of the factory interface; its
        // methods build objects from call-time (assisted) arguments mixed with injected
        // dependencies.
        install(new GinFactoryModuleBuilder().build(AssistedCursorFactory.class));
        // The anonymous TypeLiteral subclass keeps the generic argument, which a plain class
        // literal cannot express for AssistedOptionFactory<SortOrder>.
        install(new GinFactoryModuleBuilder().build(new TypeLiteral<AssistedOptionFactory<QueryOptions.SortOrder>>(){}));
        bind(new TypeLiteral<Renderer<SelectionMode>>(){}).to(SelectionModeRenderer.class).in(Singleton.class);
        // For SortOrder, OptionFactory resolves to one shared CachedOptionFactory, whereas the
        // SelectionMode and MouseMode option factories are generated assisted factories built on
        // the following lines.
        bind(new TypeLiteral<OptionFactory<QueryOptions.SortOrder>>(){}).to(new TypeLiteral<CachedOptionFactory<QueryOptions.SortOrder>>(){}).in(Singleton.class);
        install(new GinFactoryModuleBuilder().build(new TypeLiteral<OptionFactory<SelectionMode>>(){}));

        bind(new TypeLiteral<Renderer<ViewportDisplay.MouseMode>>(){}).to(MouseModeRenderer.class).in(Singleton.class);
        install(new GinFactoryModuleBuilder().build(new TypeLiteral<OptionFactory<ViewportDisplay.MouseMode>>(){}));

        // asEagerSingleton builds each ValueModel when the injector starts rather than on first
        // use; since the key is shared, every holder of HasValue<QueryOptions> reads and writes
        // the same value, and likewise for MapEntryDTO.
        bind(new TypeLiteral<HasValue<QueryOptions>>(){}).to(new TypeLiteral<ValueModel<QueryOptions>>(){}).asEagerSingleton();
        bind(new TypeLiteral<HasValue<MapEntryDTO>>(){}).to(new TypeLiteral<ValueModel<MapEntryDTO>>(){}).asEagerSingleton();

        // Every DispatchAsync request goes through one ThemscapeDispatchAsync instance.
        bind(DispatchAsync.class).to(ThemscapeDispatchAsync.class).in(Singleton.class);
        
        // The color scheme binding is fixed to Hills here; the "cs" provider further down only
        // hands out an enum value and does not change this binding.
        bind(ColorScheme.class).to(Hills.class).in(Singleton.class);

        bind(CommandManager.class).in(Singleton.class);
        
        // Calling the helpers at this point is harmless, because Guice-style modules only collect
        // bindings during configure and resolve them afterwards, so their order does not matter.
        bindGlobalResources();
        bindMessages();
        
        bind(SelectionFactory.class).in(Singleton.class);
        
        bind(TransitionController.class).to(AnimatingTransitionController.class).in(Singleton.class);

        // Each DTO type is mapped to the collection it needs: DocumentCollection for documents, a
        // WritableCollection for labels and a OneToManyCollection over ContentItemDTO for
        // contours; being singletons, all consumers of DTOCollection<X> share the same data.
        bind(new TypeLiteral<DTOCollection<DocumentDTO>>(){}).to(DocumentCollection.class).in(Singleton.class);
        bind(new TypeLiteral<DTOCollection<LabelDTO>>(){}).to(new TypeLiteral<WritableCollection<LabelDTO>>(){}).in(Singleton.class);
        bind(new TypeLiteral<DTOCollection<ContourDTO>>(){}).to(new TypeLiteral<OneToManyCollection<ContourDTO,ContentItemDTO>>(){}).in(Singleton.class);
        // SpatialIndex<Integer> resolves to a single shared SingleAxisSortedArrayIndex.
        bind(new TypeLiteral<SpatialIndex<Integer>>(){}).to(new TypeLiteral<SingleAxisSortedArrayIndex<Integer>>(){}).in(Singleton.class); 
    
        bind(ContentItemSelectionModel.class).in(Singleton.class);
        bind(TopTenPage.class).in(Singleton.class);
        
        bind(Preferences.class).in(Singleton.class);
        // The same Parameters singleton is injected into showOrphanDocTopic at the end of this
        // module.
        bind(Parameters.class).in(Singleton.class);
        
        // The name-to-AsyncProvider map is built once by NamedPresenterProvider and then shared as
        // a singleton.
        bind(new TypeLiteral<Map<String,AsyncProvider<PresenterWidget>>>(){}).toProvider(NamedPresenterProvider.class).in(Singleton.class);

        // The order of these calls does not affect resolution, but each key may be bound only once
        // across all of them; binding the same type under the same name twice, for example two
        // LayoutModel<DockLayoutPanel> keys named "topics", makes injector creation fail.
        installMainMVP();
        installCommonMVP();
        installViewportMVP();
        installTopicsMVP();
        installSummaryMVP();
        installDocumentMVP();
        installGroupsMVP();
        installTimeslicesMVP();
        installDoctableMVP();
        installQueryMVP();
        installOptionMVP();
        
        installPopupMVP();
    }

    private void installMainMVP()
    {
        // All four named layout models point at DockLayoutModelImpl, yet scope applies per key, so
        // root, split, west and center each get a separate model instance.
        bind(new TypeLiteral<LayoutModel<DockLayoutPanel>>(){}).annotatedWith(Names.named("root")).to(DockLayoutModelImpl.class).in(Singleton.class);
        bind(new TypeLiteral<LayoutModel<DockLayoutPanel>>(){}).annotatedWith(Names.named("split")).to(DockLayoutModelImpl.class).in(Singleton.class);
        bind(new TypeLiteral<LayoutModel<DockLayoutPanel>>(){}).annotatedWith(Names.named("west")).to(DockLayoutModelImpl.class).in(Singleton.class);
        bind(new TypeLiteral<LayoutModel<DockLayoutPanel>>(){}).annotatedWith(Names.named("center")).to(DockLayoutModelImpl.class).in(Singleton.class);
        
        // BaseDisplay is unscoped here; bindPresenter on the next line registers the presenter,
        // its display interface, its view and its proxy together.
        bind(BaseDisplay.class).to(MainView.class);
        bindPresenter(MainPresenter.class, MainDisplay.class, MainView.class, MainPresenter.MyProxy.class);
    }
    
    private void installCommonMVP()
    {
    }
    
    private void installViewportMVP()
    {
        // One ViewportModel is shared by every component that injects it.
        bind(ViewportModel.class).in(Singleton.class);
        
        // Unscoped, so each injection of the "viewport" PresenterWidget asks the injector for a
        // new ViewportPresenter unless that class declares its own scope.
        bind(PresenterWidget.class).annotatedWith(Names.named("viewport")).to(ViewportPresenter.class);
        bind(ViewportDisplay.class).to(ViewportView.class);
        
        // The named key links to the plain ContentItemColorModel class but carries its own scope,
        // so this "viewport" model and the "doctable" model bound in installDoctableMVP are two
        // separate singletons.
        bind(ContentItemColorModel.class).annotatedWith(Names.named("viewport")).to(ContentItemColorModel.class).in(Singleton.class);
        
        // LayerListProvider produces the layer list once, and the injector caches it as a
        // singleton.
        bind(new TypeLiteral<List<Layer>>(){}).toProvider(LayerListProvider.class).in(Singleton.class);
        // Position in this array becomes the layer's priority annotation: SeaLayer gets
        // priority(0) and LabelLayer gets priority(5). The raw Class array is cast because Java
        // cannot create an array of the generic type Class<Layer>.
        Class<Layer>[] layers = (Class<Layer>[]) new Class[] {
                        SeaLayer.class, GridLayer.class, ContourLayer.class, ShadingLayer.class, DocumentLayer.class, LabelLayer.class 
                };
        // unused priority slots up to 10 get a NullLayer
        for(int i = 0; i < layers.length; i++)
            bind(Layer.class).annotatedWith(Annotations.priority(i)).to(layers[i]);
        // With six layers this loop fills priorities 6 to 9. Adding a seventh class to the array
        // moves its start to 7, while more than ten classes would bind priorities past 9 and this
        // loop would bind nothing.
        for(int i = layers.length; i < 10; i++)
            bind(Layer.class).annotatedWith(Annotations.priority(i)).to(NullLayer.class);
            
        // Selection layers are reached through a map keyed by SelectionMode, built by
        // SelectionLayerProvider; the AsyncProvider values let a layer be obtained through a
        // callback when it is requested.
        bind(new TypeLiteral<Map<SelectionMode,AsyncProvider<Layer>>>(){}).toProvider(SelectionLayerProvider.class).in(Singleton.class);

        // CIRCLE, LINKS and DOCUMENT all resolve to CircleSelectionLayer; these bindings are
        // unscoped, so each request through a mode's key produces its own instance.
        bind(Layer.class).annotatedWith(Annotations.selection(SelectionMode.CIRCLE)).to(CircleSelectionLayer.class);
        bind(Layer.class).annotatedWith(Annotations.selection(SelectionMode.LINKS)).to(CircleSelectionLayer.class);
        bind(Layer.class).annotatedWith(Annotations.selection(SelectionMode.CLUMP)).to(ClumpSelectionLayer.class);
        bind(Layer.class).annotatedWith(Annotations.selection(SelectionMode.MANUAL)).to(ManualSelectionLayer.class);
        bind(Layer.class).annotatedWith(Annotations.selection(SelectionMode.DOCUMENT)).to(CircleSelectionLayer.class);
    }
    
    private void installTopicsMVP()
    {
        // Topics are held in one shared OneToManyCollection over ContentItemDTO.
        bind(new TypeLiteral<DTOCollection<TopicDTO>>(){}).to(new TypeLiteral<OneToManyCollection<TopicDTO,ContentItemDTO>>(){}).in(Singleton.class);
        bind(new TypeLiteral<LayoutModel<DockLayoutPanel>>(){}).annotatedWith(Names.named("topics")).to(DockLayoutModelImpl.class).in(Singleton.class);
        bind(GridColumnLayoutModel.class).annotatedWith(Names.named("topics")).to(GridColumnLayoutModelImpl.class).in(Singleton.class);
        // Topic selection uses NaturalOrderSelectionModel, while groups use
        // OrderPreservingSelectionModel; both are singletons, so tables and other consumers share
        // one selection per DTO type.
        bind(new TypeLiteral<DTOSelectionModel<TopicDTO>>(){}).to(new TypeLiteral<NaturalOrderSelectionModel<TopicDTO>>(){}).in(Singleton.class);
        // Binding a named key to the same unannotated type creates a separate named singleton, so
        // the "topics", "summary" and "document" ListDataProvider<TopicDTO> keys are three
        // distinct providers.
        bind(new TypeLiteral<ListDataProvider<TopicDTO>>(){}).annotatedWith(Names.named("topics")).to(new TypeLiteral<ListDataProvider<TopicDTO>>(){}).in(Singleton.class);
        
        bind(new TypeLiteral<GridColumnLayout<TopicDTO>>(){}).annotatedWith(Names.named("topics")).to(TopicsGridColumnLayout.class).in(Singleton.class);
        
        bindTopicGridResources();

        // The topics view is a singleton, while the "topics" PresenterWidget on the next line is
        // unscoped.
        bind(new TypeLiteral<TopicsDisplay<TopicDTO>>(){}).annotatedWith(Names.named("topics")).to(new TypeLiteral<TopicsView<TopicDTO>>(){}).in(Singleton.class);
        bind(PresenterWidget.class).annotatedWith(Names.named("topics")).to(TopicsPresenter.class);
    }
    
    private void installPopupMVP()
    {
        // Popup presenters are exposed only as named PresenterWidget keys (options, publish,
        // pubsetup, snapshot, copy), and their display interfaces are bound without names because
        // each interface has one view.
        bind(PresenterWidget.class).annotatedWith(Names.named("options")).to(OptionsPresenter.class);
        bind(OptionsDisplay.class).to(OptionsView.class);
        
        bind(PresenterWidget.class).annotatedWith(Names.named("publish")).to(PublishPresenter.class);
        bind(PublishDisplay.class).to(PublishView.class);
        
        bind(PresenterWidget.class).annotatedWith(Names.named("pubsetup")).to(PublishSetupPresenter.class);
        bind(PublishSetupDisplay.class).to(PublishSetupView.class);
        bindPublishSetupGridResources();
        bind(PublishItemsDisplay.class).to(PublishItemsView.class);

        // One generic PublishItemsTableView serves both groups and time slices; the TypeLiteral
        // keys keep CellDisplay<GroupDTO> and CellDisplay<TimeSliceDTO> apart, and both are
        // unscoped.
        bind(new TypeLiteral<CellDisplay<GroupDTO>>(){}).to(new TypeLiteral<PublishItemsTableView<GroupDTO>>(){});
        bind(new TypeLiteral<CellDisplay<TimeSliceDTO>>(){}).to(new TypeLiteral<PublishItemsTableView<TimeSliceDTO>>(){});
        // The two publish tables get separate column layout models, "pubgroups" and "pubslices",
        // each its own singleton.
        bind(GridColumnLayoutModel.class).annotatedWith(Names.named("pubgroups")).to(GridColumnLayoutModelImpl.class).in(Singleton.class);
        bind(GridColumnLayoutModel.class).annotatedWith(Names.named("pubslices")).to(GridColumnLayoutModelImpl.class).in(Singleton.class);
        
        bind(PresenterWidget.class).annotatedWith(Names.named("snapshot")).to(SnapshotPresenter.class);
        bind(SnapshotDisplay.class).to(SnapshotView.class);
        
        bind(PresenterWidget.class).annotatedWith(Names.named("copy")).to(CopyPresenter.class);
        bind(CopyDisplay.class).to(CopyView.class);
        
        // Maps the MyView interfaces of the confirm and alert presenters to their widget classes.
        bind(ConfirmBoxPresenter.MyView.class).to(ConfirmBox.class);
        bind(AlertBoxPresenter.MyView.class).to(AlertBox.class);
        
    }

    private void installOptionMVP()
    {
        // Each Renderer yields the string shown for an enum value in the option controls, and one
        // instance is shared per enum type.
        bind(new TypeLiteral<Renderer<ColorSchemeEnum>>(){}).to(ColorSchemeRender.class).in(Singleton.class);
        bind(new TypeLiteral<Renderer<GridResolutionEnum>>(){}).to(GridResolutionRender.class).in(Singleton.class);
        bind(new TypeLiteral<Renderer<LabelSizeEnum>>(){}).to(LabelSizeRender.class).in(Singleton.class);
        bind(new TypeLiteral<Renderer<LabelFontEnum>>(){}).to(LabelFontRender.class).in(Singleton.class);
        bind(new TypeLiteral<Renderer<GroupSelection.Operation>>(){}).to(CombineSetsRenderer.class).in(Singleton.class);
    }
    
    private void installSummaryMVP()
    {
        // Summary and document tables both list TopicDTO rows but use their own GridColumnLayout,
        // told apart by name.
        bind(new TypeLiteral<GridColumnLayout<TopicDTO>>(){}).annotatedWith(Names.named("summary")).to(SummaryGridColumnLayout.class).in(Singleton.class);

        bindSummaryGridResources();

        bind(new TypeLiteral<LayoutModel<DockLayoutPanel>>(){}).annotatedWith(Names.named("summary")).to(DockLayoutModelImpl.class).in(Singleton.class);
        bind(GridColumnLayoutModel.class).annotatedWith(Names.named("summary")).to(GridColumnLayoutModelImpl.class).in(Singleton.class);
        bind(new TypeLiteral<ListDataProvider<TopicDTO>>(){}).annotatedWith(Names.named("summary")).to(new TypeLiteral<ListDataProvider<TopicDTO>>(){}).in(Singleton.class);
        // Unlike the topics presenter, the summary and document presenters are singletons, so
        // every request for these names returns the same presenter.
        bind(PresenterWidget.class).annotatedWith(Names.named("summary")).to(SummaryPresenter.class).in(Singleton.class);
        bind(new TypeLiteral<SummaryDisplay<TopicDTO>>(){}).annotatedWith(Names.named("summary")).to(SummaryView.class).in(Singleton.class);
    }

    private void installDocumentMVP()
    {
        bind(new TypeLiteral<GridColumnLayout<TopicDTO>>(){}).annotatedWith(Names.named("document")).to(DocumentGridColumnLayout.class).in(Singleton.class);

        bindDocumentGridResources();

        bind(new TypeLiteral<LayoutModel<DockLayoutPanel>>(){}).annotatedWith(Names.named("document")).to(DockLayoutModelImpl.class).in(Singleton.class);
        bind(GridColumnLayoutModel.class).annotatedWith(Names.named("document")).to(GridColumnLayoutModelImpl.class).in(Singleton.class);
        bind(new TypeLiteral<ListDataProvider<TopicDTO>>(){}).annotatedWith(Names.named("document")).to(new TypeLiteral<ListDataProvider<TopicDTO>>(){}).in(Singleton.class);
        bind(PresenterWidget.class).annotatedWith(Names.named("document")).to(DocumentPresenter.class).in(Singleton.class);
        bind(new TypeLiteral<DocumentDisplay<TopicDTO>>(){}).annotatedWith(Names.named("document")).to(DocumentView.class).in(Singleton.class);
    }

    private void installGroupsMVP()
    {
        // Groups, time slices and documents use unnamed GridColumnLayout keys; this works because
        // each is the only binding for its DTO type.
        bind(new TypeLiteral<GridColumnLayout<GroupDTO>>(){}).to(GroupsGridColumnLayout.class).in(Singleton.class);
        bindGroupGridResources();
        bindGroupListResources();
        bind(new TypeLiteral<LayoutModel<DockLayoutPanel>>(){}).annotatedWith(Names.named("groups")).to(DockLayoutModelImpl.class).in(Singleton.class);

        bind(GridColumnLayoutModel.class).annotatedWith(Names.named("groups")).to(GridColumnLayoutModelImpl.class).in(Singleton.class);
        bind(new TypeLiteral<DTOSelectionModel<GroupDTO>>(){}).to(new TypeLiteral<OrderPreservingSelectionModel<GroupDTO>>(){}).in(Singleton.class);
        // Untargetted generic binding: the injector builds ListDataProvider<GroupDTO> itself and
        // shares one instance.
        bind(new TypeLiteral<ListDataProvider<GroupDTO>>(){}).in(Singleton.class);

        // Groups live in a WritableOneToManyCollection over ContentItemDTO, while time slices use
        // a plain WritableCollection.
        bind(new TypeLiteral<DTOCollection<GroupDTO>>(){}).to(new TypeLiteral<WritableOneToManyCollection<GroupDTO,ContentItemDTO>>(){}).in(Singleton.class);

        bind(new TypeLiteral<GroupTableDisplay<GroupDTO>>(){}).to(new TypeLiteral<GroupTable<GroupDTO>>(){}).in(Singleton.class);
        bind(new TypeLiteral<EditGroupDisplay<DocumentDTO>>(){}).to(new TypeLiteral<EditGroup<DocumentDTO>>(){}).in(Singleton.class);

        bind(PresenterWidget.class).annotatedWith(Names.named("groups")).to(GroupTablePresenter.class);
        bind(PresenterWidget.class).annotatedWith(Names.named("editgroup")).to(EditGroupPresenter.class);
        // Cell used to draw documents in the group editor; it is unscoped, so each injection gets
        // a new DocumentCell.
        bind(new TypeLiteral<Cell<DocumentDTO>>(){}).annotatedWith(Names.named("editgroup")).to(DocumentCell.class);

    }
    
    private void installTimeslicesMVP()
    {
        bind(new TypeLiteral<GridColumnLayout<TimeSliceDTO>>(){}).to(TimeSliceGridColumnLayout.class).in(Singleton.class);
        bindTimeSliceGridResources();
        bind(new TypeLiteral<LayoutModel<DockLayoutPanel>>(){}).annotatedWith(Names.named("timeslices")).to(DockLayoutModelImpl.class).in(Singleton.class);

        bind(GridColumnLayoutModel.class).annotatedWith(Names.named("timeslices")).to(GridColumnLayoutModelImpl.class).in(Singleton.class);
        bind(new TypeLiteral<DTOSelectionModel<TimeSliceDTO>>(){}).to(new TypeLiteral<NaturalOrderSelectionModel<TimeSliceDTO>>(){}).in(Singleton.class);
        bind(new TypeLiteral<ListDataProvider<TimeSliceDTO>>(){}).in(Singleton.class);

        
        bind(new TypeLiteral<DTOCollection<TimeSliceDTO>>(){}).to(new TypeLiteral<WritableCollection<TimeSliceDTO>>(){}).in(Singleton.class);
        
        bind(new TypeLiteral<TimeSliceTableDisplay<TimeSliceDTO>>(){}).to(new TypeLiteral<TimeSliceTable<TimeSliceDTO>>(){}).in(Singleton.class);
        // EditTimeSliceDisplay is unscoped, unlike the time-slice table view above it.
        bind(EditTimeSliceDisplay.class).to(EditTimeSlice.class);
        
        bind(PresenterWidget.class).annotatedWith(Names.named("timeslices")).to(TimeSliceTablePresenter.class);
        bind(PresenterWidget.class).annotatedWith(Names.named("edittimeslice")).to(EditTimeSlicePresenter.class);
        // Untargetted and unscoped: the injector knows TimeSliceTreeManager, and each injection
        // creates a new instance unless the class declares a scope.
        bind(TimeSliceTreeManager.class);
    }

    private void installDoctableMVP()
    {
        // A separate singleton from the "viewport" color model, although both keys link to the
        // same class.
        bind(ContentItemColorModel.class).annotatedWith(Names.named("doctable")).to(ContentItemColorModel.class).in(Singleton.class);
        bind(new TypeLiteral<LayoutModel<DockLayoutPanel>>(){}).annotatedWith(Names.named("doctable")).to(DockLayoutModelImpl.class).in(Singleton.class);

        bind(GridColumnLayoutModel.class).annotatedWith(Names.named("doctable")).to(GridColumnLayoutModelImpl.class).in(Singleton.class);
        bind(new TypeLiteral<LayoutModel<DockLayoutPanel>>(){}).annotatedWith(Names.named("docsplit")).to(DockLayoutModelImpl.class).in(Singleton.class);
        
        // Supplies the text for SortOrder values, next to the SortOrder option factories bound in
        // configure.
        bind(new TypeLiteral<Renderer<QueryOptions.SortOrder>>(){}).to(SortRenderer.class).in(Singleton.class);


        // DocTable and ExportTool are bound unscoped here.
        bind(new TypeLiteral<DocTableDisplay<DocumentDTO>>(){}).to(new TypeLiteral<DocTable<DocumentDTO>>(){});
        bind(ExportDisplay.class).to(ExportTool.class);
        
        bindDocTableGridResources();
        bindDocTablePagerResources();

        bind(PresenterWidget.class).annotatedWith(Names.named("doctable")).to(DocTablePresenter.class);
        bind(PresenterWidget.class).annotatedWith(Names.named("export")).to(ExportPresenter.class);
        // GWTP helper that binds SelectionModePresenter and its view as singletons in one call.
        bindSingletonPresenterWidget(SelectionModePresenter.class, SelectionModePresenter.MyView.class, SelectionModeView.class);
    }

    private void installQueryMVP()
    {
        // The column layout for DocumentDTO tables is bound here in installQueryMVP, as the only
        // unnamed GridColumnLayout<DocumentDTO> key.
        bind(new TypeLiteral<GridColumnLayout<DocumentDTO>>(){}).to(DocTableColumnLayout.class).in(Singleton.class);
        bind(new TypeLiteral<LayoutModel<DockLayoutPanel>>(){}).annotatedWith(Names.named("query")).to(DockLayoutModelImpl.class).in(Singleton.class);

        bind(QueryDisplay.class).to(QueryView.class);
        bind(PresenterWidget.class).annotatedWith(Names.named("query")).to(QueryPresenter.class);
    }
    
    /**
     * Supplies the class token for code that injects Class<TopicDTO> to work with its generic DTO
     * type; the six providers that follow do the same for the other DTO types.
     */
    @Provides
    private Class<TopicDTO> getTopicClass()
    {
        return TopicDTO.class;
    }
    

    @Provides
    private Class<GroupDTO> getGroupClass()
    {
        return GroupDTO.class;
    }

    @Provides
    private Class<TimeSliceDTO> getTimeSliceClass()
    {
        return TimeSliceDTO.class;
    }
    
    @Provides
    private Class<DocumentDTO> getDocumentClass() 
    {
        return DocumentDTO.class;
    }
    
    @Provides
    private Class<ContentItemDTO> getContentItemClass()
    {
        return ContentItemDTO.class;
    }
    
    @Provides
    private Class<LabelDTO> getLabelClass()
    {
        return LabelDTO.class;
    }

    @Provides
    private Class<ContourDTO> getContourClass()
    {
        return ContourDTO.class;
    }
    
    @Provides @Named("ObjectTimeFormat")
    private DateTimeFormat getTimeFormat()
    {
        // Locale-dependent short date-and-time format, handed out under the name
        // "ObjectTimeFormat".
        return DateTimeFormat.getShortDateTimeFormat();
    }
    
    @Provides @Named("DocDateFormat")
    private DateTimeFormat getDateFormat()
    {
        // Starts from the locale's short date pattern and widens a two-digit year to four digits:
        // the pattern "M/d/yy" becomes "M/d/yyyy", and a pattern that already holds "yyyy" is
        // returned unchanged.
        DateTimeFormat format = DateTimeFormat.getShortDateFormat();
        String pattern = format.getPattern();
        // The "yyyy" test is needed because "yyyy" also contains "yy", and replacing in it would
        // turn four y letters into eight.
        if(pattern.contains("yy") && !pattern.contains("yyyy"))
        {
            String fullYearPattern = pattern.replace("yy", "yyyy");
            format = DateTimeFormat.getFormat(fullYearPattern);
        }

        return format;
    }
    
    @Provides @Named("DTODocDateFormat")
    private DateTimeFormat getDtoDateFormat()
    {
        // A fixed pattern that does not depend on the locale: four year digits, then two for the
        // month and two for the day, with no separators.
        return DateTimeFormat.getFormat("yyyyMMdd");
    }
    
    /**
     * Chooses the elevation level from the URL key "el": "base" gives
     * LinearRelativeElevationLevel, "sigmoid" and "erf" give those curves, and anything else,
     * including an absent key, falls through to LinearAbsoluteElevationLevel. Being unscoped, it
     * builds a new instance for each injection.
     */
    @Provides
    private ElevationColorLevel getElevationLevel()
    {
        // The null fallback makes an absent "el" match none of the comparisons, and calling equals
        // on the literal keeps a null result from throwing.
        if("base".equals(UrlParams.getStringParam("el", null)))
        {
            return new LinearRelativeElevationLevel();
        }
        if("sigmoid".equals(UrlParams.getStringParam("el", null)))
        {
            // The width comes from "els", with 0.0 as its fallback. An absent key or an explicit
            // els=0 both select the no-argument constructor, while els=2.5 is passed to the
            // constructor.
            double sigma = UrlParams.getDoubleParam("els", 0.0);
            if(sigma == 0.0)
                return new SigmoidElevationLevel();
            return new SigmoidElevationLevel(sigma);
        }
        if("erf".equals(UrlParams.getStringParam("el", null)))
        {
            // Same rule as the sigmoid branch, applied to ErfElevationLevel.
            double sigma = UrlParams.getDoubleParam("els", 0.0);
            if(sigma == 0.0)
                return new ErfElevationLevel();
            return new ErfElevationLevel(sigma);
        }
        
        return new LinearAbsoluteElevationLevel();
    }
    
    @Provides @Named("rll")
    private boolean renderLabelLayer()
    {
        return UrlParams.getBoolParam("rll", true);
    }
    
    /**
     * Fallbacks are 2 for mpl and 1 for mrl, and lls falls back to ":".
     */
    @Provides @Named("mpl")
    private int maxPeakLabelLines()
    {
        return UrlParams.getIntParam("mpl", 2);
    }
    
    @Provides @Named("mrl")
    private int maxRegionLabelLines()
    {
        return UrlParams.getIntParam("mrl", 1);
    }
    
    @Provides @Named("lls")
    private String labelLineSeparator()
    {
        return UrlParams.getStringParam("lls", ":");
    }
    
    @Provides @Named("mls")
    private double minLabelScore()
    {
        return UrlParams.getDoubleParam("mls", 0);
    }
    
    /**
     * Fallbacks for this group: chl 20, chw 2, clw 1, mincr 200, mcl 20, lal 20, law 4 and llw 2.
     */
    @Provides @Named("chl")
    private int circle_handle_length()
    {
        return UrlParams.getIntParam("chl", 20);
    }
    
    @Provides @Named("chw")
    private int circle_handle_width()
    {
        return UrlParams.getIntParam("chw", 2);
    }
    
    @Provides @Named("clw")
    private int circle_line_width()
    {
        return UrlParams.getIntParam("clw", 1);
    }

    @Provides @Named("mincr")
    private int min_circle_radius()
    {
        return UrlParams.getIntParam("mincr",  200);
    }
    
    @Provides @Named("mcl")
    private int max_circle_links()
    {
        return UrlParams.getIntParam("mcl", 20);
    }

    @Provides @Named("lal")
    private int link_arrow_length()
    {
        return UrlParams.getIntParam("lal", 20);
    }
    
    @Provides @Named("law")
    private int link_arrow_width()
    {
        return UrlParams.getIntParam("law", 4);
    }
    
    @Provides @Named("llw")
    private int link_leg_width()
    {
        return UrlParams.getIntParam("llw", 2);
    }
    

    
    /**
     * slr falls back to 2048, and minlw and maxlw default to 1 and 2; the URL can set each of them
     * on its own.
     */
    @Provides @Named("slr")
    private int space_to_line_ratio()
    {
        return UrlParams.getIntParam("slr", 2048);
    }
  
    @Provides @Named("minlw")
    private int min_line_width()
    {
        return UrlParams.getIntParam("minlw", 1);
    }
    
    @Provides @Named("maxlw")
    private int max_line_width()
    {
        return UrlParams.getIntParam("maxlw", 2);
    }    
        
    
    /**
     * Read with getDoubleParam, so fractional values such as cmp=0.5 keep their fraction.
     */
    @Provides @Named("cmp")
    private double contour_mouse_proximity()
    {
        return UrlParams.getDoubleParam("cmp", 1.0);
    }
    
    @Provides @Named("rcl")
    private boolean renderContourLayer()
    {
        return UrlParams.getBoolParam("rcl", true);
    }
    
    /**
     * rd and cri both fall back to 100.
     */
    @Provides @Named("rd")
    private int render_delay()
    {
        return UrlParams.getIntParam("rd", 100);
    }
    
    @Provides @Named("cri")
    private int check_render_interval()
    {
        return UrlParams.getIntParam("cri", 100);
    }
    
    /**
     * vbr and vrb are doubles with fallbacks 1.5 and 2.0.
     */
    @Provides @Named("vbr")
    private double viewport_buffer_ratio()
    {
        return UrlParams.getDoubleParam("vbr", 1.5);
    }
    
    @Provides @Named("vrb")
    private double viewport_rubber_band()
    {
        return UrlParams.getDoubleParam("vrb", 2.0);
    }
    
    /**
     * By default mvw and mvh are each 4096, which is 16 cells of the default 256 gcw and gch.
     */
    @Provides @Named("mvw")
    private int min_vp_width()
    {
        return UrlParams.getIntParam("mvw", 4096);
    }

    @Provides @Named("mvh")
    private int min_vp_height()
    {
        return UrlParams.getIntParam("mvh", 4096);
    }
    

    @Provides @Named("gcw")
    private int grid_cell_width()
    {
        return UrlParams.getIntParam("gcw", 256);
    }

    @Provides @Named("gch")
    private int grid_cell_height()
    {
        return UrlParams.getIntParam("gch", 256);
    }
    
    /**
     * Off unless the URL sets svtg to true.
     */
    @Provides @Named("svtg")
    private boolean snap_viewport_to_grid()
    {
        return UrlParams.getBoolParam("svtg", false);
    }
    

    /**
     * Fallbacks are 10 for dtps and 100 for gips, and 60000 for both grpsl and expsl.
     */
    @Provides @Named("dtps")
    private int doc_table_page_size()
    {
        return UrlParams.getIntParam("dtps", 10);
    }

    @Provides @Named("gips")
    private int group_item_page_size()
    {
        return UrlParams.getIntParam("gips", 100);
    }

    @Provides @Named("grpsl")
    private int group_size_limit()
    {
        return UrlParams.getIntParam("grpsl", 60000);
    }

    @Provides @Named("expsl")
    private int export_size_limit()
    {
        return UrlParams.getIntParam("expsl", 60000);
    }

    /**
     * vic falls back to 2000 and dps to 8.
     */
    @Provides @Named("vic")
    private int visible_item_count()
    {
        return UrlParams.getIntParam("vic", 2000);
    }
    
    @Provides @Named("dps")
    private int docParticleSize()
    {
        return UrlParams.getIntParam("dps", 8);
    }
    
    /**
     * cdd falls back to 32 and maxclr to 100.
     */
    @Provides @Named("cdd")
    private int clumpDocDistance()
    {
        return UrlParams.getIntParam("cdd", 32);
    }
    
    @Provides @Named("maxclr")
    private int maxClumpRadius()
    {
        return UrlParams.getIntParam("maxclr", 100);
    }

    @Provides @Named("rdl")
    private boolean render()
    {
        return UrlParams.getBoolParam("rdl", true);
    }
    
    @Provides @Named("rdd")
    private boolean renderDimmedDocs()
    {
        return UrlParams.getBoolParam("rdd", true);
    }
    
    
    
    /**
     * icr falls back to 2000, pbs to 10000 and mfdi to 1000.
     */
    @Provides @Named("icr")
    private int initialCircleRadius()
    {
        return UrlParams.getIntParam("icr", 2000);
    }
    
    @Provides @Named("pbs")
    private int particleBufferSize()
    {
        return UrlParams.getIntParam("pbs", 10000);
    }
    
    @Provides @Named("mfdi")
    private int maxFetchDocIds()
    {
        return UrlParams.getIntParam("mfdi", 1000);
    }
    
    @Provides @Named("hdbw")
    private int highlightedDocBorderWidth()
    {
        return UrlParams.getIntParam("hdbw", 2);
    }
    
    @Provides @Named("vad")
    private int viewportAnimationDuration()
    {
        // Presence of "vad" is tested with getStringParam and a null fallback, so the browser test
        // applies only when the key is absent.
        int defaultDuration = 400;
        if(UrlParams.getStringParam("vad", null) == null)
        {
            // With no URL override, IE8 and older get 0 and other browsers get 400; with vad=250
            // in the URL, 250 is used on every browser, IE8 included.
            if(BrowserUtils.isIE8orLower())
            {
                return 0;
            }
            else
            {
                return defaultDuration;
            }
        }
        else
        {
            return UrlParams.getIntParam("vad", defaultDuration);
        }
    }

    @Provides @Named("debug")
    private boolean getDebug()
    {
        return UrlParams.getBoolParam("debug", false);
    }
    
    @Provides @Named("sdl")
    private boolean showDebugLevel()
    {
        return UrlParams.getBoolParam("sdl", false);
    }
    
    @Provides @Named("rsl")
    private boolean renderShadingLayer()
    {
        return UrlParams.getBoolParam("rsl", true);
    }

    @Provides @Named("fs")
    private FetchTime fetchShading()
    {
        // The "fs" text must be an exact FetchTime constant name, with ASAP as the fallback;
        // Enum.valueOf throws IllegalArgumentException for any other text, so an unknown value
        // makes this injection fail.
        return FetchTime.valueOf(UrlParams.getStringParam("fs", FetchTime.ASAP.name()));
    }
    
    @Provides @Named("de")
    private int disclosureEnd()
    {
        // de and lde both fall back to 0.
        return UrlParams.getIntParam("de", 0);
    }
 
    @Provides @Named("lde")
    private int labelDisclosureEnd()
    {
        return UrlParams.getIntParam("lde", 0);
    }
    
    @Provides @Named("sls")
    private boolean showLabelScore()
    {
        return UrlParams.getBoolParam("sls", false);
    }
    
    @Provides @Named("hz")
    private boolean hideZoom()
    {
        return UrlParams.getBoolParam("hz", false);
    }
    
    @Provides @Named("dtlld")
    private int docTableLazyLoadDelay()
    {
        // dtlld falls back to 200 and hld to 500.
        return UrlParams.getIntParam("dtlld", 200);
    }
    
    @Provides @Named("hld")
    private int highlightDelay()
    {
        return UrlParams.getIntParam("hld", 500);
    }
    
    @Provides @Named("tl")
    private String titleLabel()
    {
        // The fallback is null, so anything injecting the "tl" string receives null when the key
        // is absent.
        return UrlParams.getStringParam("tl", null);
    }

    @Provides @Named("ttl")
    private int oneToManyIdsTimeToLive()
    {
        // ttl falls back to 60000.
        return UrlParams.getIntParam("ttl", 60000);
    }
    
    @Provides @Named("sttc")
    private int summaryTargetTopicCount()
    {
        // sttc falls back to 500, smsc to 1000 and itc to 20.
        return UrlParams.getIntParam("sttc", 500);
    }
    
    @Provides @Named("smsc")
    private int summarySamplingCount()
    {
        return UrlParams.getIntParam("smsc", 1000);
    }
    
    @Provides @Named("itc")
    private int initialTopicCount()
    {
        return UrlParams.getIntParam("itc", 20);
    }

    @Provides @Named("arp")
    private boolean autoRevealPresentersOnLoad()
    {
        return UrlParams.getBoolParam("arp", true);
    }
    
    @Provides @Named("tsscr")
    private int timeSliceStateCloneRate()
    {
        // tsscr falls back to 1000.
        return UrlParams.getIntParam("tsscr", 1000);
    }
    
    @Provides @Named("fptis")
    private int frontPageThumbImageSize()
    {
        // fptis falls back to 320 and fpms to 180.
        return UrlParams.getIntParam("fptis", 320);
    }
    
    @Provides @Named("fpms")
    private int frontPageMaginifierSize()
    {
        return UrlParams.getIntParam("fpms", 180);
    }
    
    @Provides @Named("fpdp")
    private int frontPageDefaultPower()
    {
        // The default fpdp of 2 lies between fpminp 1 and fpmaxp 4, but the URL can set each of
        // the three on its own.
        return UrlParams.getIntParam("fpdp", 2);
    }
    
    @Provides @Named("fpminp")
    private int frontPageMinPower()
    {
        return UrlParams.getIntParam("fpminp", 1);
    }

    @Provides @Named("fpmaxp")
    private int frontPageMaxPower()
    {
        return UrlParams.getIntParam("fpmaxp", 4);
    }
    
    @Provides @Named("exps")
    private int exportPageSize()
    {
        // exps falls back to 1000.
        return UrlParams.getIntParam("exps", 1000);
    }
    
    @Provides @Named("vpzs")
    private double viewportZoomStep()
    {
        // Read as doubles, so the fallbacks 1.5 for vpzs and 1.2 for mwzs keep their fractions.
        return UrlParams.getDoubleParam("vpzs", 1.5);
    }
    
    @Provides @Named("mwzs")
    private double mouseWheelZoomStep()
    {
        return UrlParams.getDoubleParam("mwzs", 1.2);
    }
    
    @Provides @Named("ttsp")
    private boolean topTenShowPins()
    {
        return UrlParams.getBoolParam("ttsp", false);
    }
    
    @Provides @Named("pls")
    private int peakLabelSize()
    {
        // Fallbacks are 15 for pls, 20 for rls, 10 for plb and 5 for rlb.
        return UrlParams.getIntParam("pls", 15);
    }

    @Provides @Named("rls")
    private int regionLabelSize()
    {
        return UrlParams.getIntParam("rls", 20);
    }

    @Provides @Named("plb")
    private int peakLabelBrightness()
    {
        return UrlParams.getIntParam("plb", 10);
    }

    @Provides @Named("rlb")
    private int regionLabelBrightness()
    {
        return UrlParams.getIntParam("rlb", 5);
    }

    @Provides @Named("plf")
    private String peakLabelFont()
    {
        // The peak font fallback comes from LabelFontEnum.VERDANA, so it follows that constant's
        // label font string, while the region font fallback is the literal "sans-serif".
        return UrlParams.getStringParam("plf", LabelFontEnum.VERDANA.getLabelFont());
    }

    @Provides @Named("rlf")
    private String regionLabelFont()
    {
        return UrlParams.getStringParam("rlf", "sans-serif");
    }

    @Provides @Named("plw")
    private String peakLabelWeight()
    {
        return UrlParams.getStringParam("plw", "");
    }

    @Provides @Named("rlw")
    private String regionLabelWeight()
    {
        // rlw falls back to "bold".
        return UrlParams.getStringParam("rlw", "bold");
    }
    
    @Provides @Named("slzi")
    private int seeLevelZIndex()
    {
        // With the defaults, the z-index keys keep a fixed order: slzi 500, cbzi 510, shzi 570,
        // gzi 580, particles at 590 to 593, rlzi 594, plzi 595, ttdzi 598 and ovrzi 599.
        // Overriding one key in the URL can move it past its neighbours and change that order.
        return UrlParams.getIntParam("slzi", 500);
    }
    
    @Provides @Named("cbzi")
    private int contourBaseZIndex()
    {
        return UrlParams.getIntParam("cbzi", 510);
    }

    @Provides @Named("shzi")
    private int shadingZIndex()
    {
        return UrlParams.getIntParam("shzi", 570);
    }

    @Provides @Named("rpzi")
    private int regularParticleZIndex()
    {
        // The four particle keys are one apart, 590 to 593, so raising rpzi by 2 to 592 ties it
        // with cpzi.
        return UrlParams.getIntParam("rpzi", 590);
    }

    @Provides @Named("dpzi")
    private int dimmedParticleZIndex()
    {
        return UrlParams.getIntParam("dpzi", 591);
    }

    @Provides @Named("cpzi")
    private int coloredParticleZIndex()
    {
        return UrlParams.getIntParam("cpzi", 592);
    }

    @Provides @Named("spzi")
    private int selectedParticleZIndex()
    {
        return UrlParams.getIntParam("spzi", 593);
    }

    @Provides @Named("rlzi")
    private int regionLabelZIndex()
    {
        return UrlParams.getIntParam("rlzi", 594);
    }

    @Provides @Named("plzi")
    private int peakLabelZIndex()
    {
        return UrlParams.getIntParam("plzi", 595);
    }

    @Provides @Named("ttdzi")
    private int topTenDocZIndex()
    {
        return UrlParams.getIntParam("ttdzi", 598);
    }

    @Provides @Named("ovrzi")
    private int overlayZIndex()
    {
        return UrlParams.getIntParam("ovrzi", 599);
    }
    
    @Provides @Named("nazs")
    private double nonAnimatedZoomSpeedup()
    {
        // nazs is a double that falls back to 2.0.
        return UrlParams.getDoubleParam("nazs", 2.0);
    }
    
    @Provides @Named("ods")
    private boolean openDocumentOnSelection()
    {
        // ods and uhm are off unless the URL sets them.
        return UrlParams.getBoolParam("ods", false);
    }
    
    @Provides @Named("uhm")
    private boolean useHeightMap()
    {
        return UrlParams.getBoolParam("uhm", false);
    }

    
    @Provides @Named("shw")
    private int shadingWidth()
    {
        // highestOneBit rounds the requested width down to a power of two: shw=300 gives 256,
        // shw=1024 stays 1024, and the fallback 0 stays 0. A negative value yields
        // Integer.MIN_VALUE.
        return Integer.highestOneBit(UrlParams.getIntParam("shw", 0));
    }


    @Provides @Named("shh")
    private int shadingHeight()
    {
        // Height is rounded the same way, apart from the width, so shw=300 with shh=600 gives 256
        // by 512.
        return Integer.highestOneBit(UrlParams.getIntParam("shh", 0));
    }


    @Provides @Named("mfsp")
    private int maxFreeSelectionPoints()
    {
        // mfsp falls back to 1000 and fss to 10.
        return UrlParams.getIntParam("mfsp", 1000);
    }


    @Provides @Named("fss")
    private int freeSelectionStep()
    {
        return UrlParams.getIntParam("fss", 10);
    }


    @Provides @Named("gzi")
    private int gridZIndex()
    {
        // With the defaults, gzi 580 puts the grid above shading at 570 and below the particles,
        // which start at 590.
        return UrlParams.getIntParam("gzi", 580);
    }
    
    @Provides @Named("gsz")
    private int gridSize()
    {
        // gsz falls back to 4 and gls to 10.
        return UrlParams.getIntParam("gsz", 4);
    }
    
    @Provides @Named("gls")
    private int gridLabelSize()
    {
        return UrlParams.getIntParam("gls", 10);
    }

    @Provides @Named("glf")
    private String gridLabelFont()
    {
        // The grid font fallback is the literal "verdana", whereas the peak font takes its
        // fallback from LabelFontEnum.
        return UrlParams.getStringParam("glf", "verdana");
    }

    @Provides @Named("glw")
    private String gridLabelWeight()
    {
        return UrlParams.getStringParam("glw", "");
    }

    @Provides @Named("rgl")
    private boolean renderGridLayer()
    {
        return UrlParams.getBoolParam("rgl", true);
    }

    @Provides @Named("dgln")
    private boolean displayGridLines()
    {
        return UrlParams.getBoolParam("dgln", true);
    }

    @Provides @Named("content")
    private String contentSet()
    {
        // The fallback is the literal string PAT, and the value is not validated here.
        return UrlParams.getStringParam("content", "PAT");
    }

    @Provides @Named("ds")
    private String dotSize()
    {
        // dps hands out an int with fallback 8, while ds hands out the string "8".
        return UrlParams.getStringParam("ds", "8");
    }


    @Provides @Named("dglb")
    private boolean displayGridLabels()
    {
        return UrlParams.getBoolParam("dglb", false);
    }

    @Provides @Named("cs")
    private ColorSchemeEnum  colorSchemeEnum(){
        // As with fs, the text must name an enum constant exactly, with HILLS as the fallback;
        // other text makes valueOf throw. The bound ColorScheme stays Hills whatever cs says.
        return ColorSchemeEnum.valueOf(UrlParams.getStringParam("cs", ColorSchemeEnum.HILLS.name()));
    }


    @Provides @Named("dcm")
    private GroupSelection.Operation getDefaultCombinationMode(){
        // Same valueOf rule, with UNION as the fallback.
        return GroupSelection.Operation.valueOf(UrlParams.getStringParam("dcm", GroupSelection.Operation.UNION.name()));
    }


    @Provides @Named("asdv")
    private boolean automaticallyShowDocumentViewer(){
        // asdv is off and sdsit is on unless the URL says otherwise.
        return UrlParams.getBoolParam("asdv", false);
    }

    @Provides @Named("sdsit")
    private boolean showDocumentSummaryInTooltip(){
        return UrlParams.getBoolParam("sdsit", true);
    }

    
    /**
     * The URL takes precedence: sodt=false wins over a true "show_orphan_docs_topic" entry in
     * Parameters, which is the singleton bound in configure and is injected into this provider.
     */
    @Provides @Named("sodt")
    private boolean showOrphanDocTopic(Parameters params){
        // Presence is checked with a null string fallback, so an explicit sodt value wins even
        // when it equals the fallback.
        if (UrlParams.getStringParam("sodt", null) != null) {
            return UrlParams.getBoolParam("sodt", true);
        }
        // If not set in url parameters, use the parameters file
        return params.getBoolean("show_orphan_docs_topic", true);
    }
    
    @Provides @Named("tsql")
    private int topicSearchQueryLimit(){
        // tsql falls back to 1000.
        return UrlParams.getIntParam("tsql", 1000);
    }

    
    @Provides @Named("pub")
    private boolean published(){
        // pub is off unless the URL sets it to true.
        return UrlParams.getBoolParam("pub", false);
    }
    
}
